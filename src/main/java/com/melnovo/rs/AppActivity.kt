/*
 * Immutable record of one activity, with its date kept as plain text.
 */
package com.melnovo.rs

data class AppActivity(
    val id: String,
    val date: String,
    val description: String,
    val type: ActivityType,
    val details: String
)
