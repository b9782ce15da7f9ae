/*
 * Holds one comment's author name, text and timestamp, all as plain strings.
 */
package com.melnovo.rs

data class TaskComment(
    val authorName: String,
    val text: String,
    val timestamp: String
)
