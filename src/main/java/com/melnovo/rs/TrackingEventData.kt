/*
 * One tracking event record; vesselName and containerNumber default to empty strings.
 */
package com.melnovo.rs

data class TrackingEventData(
    val date: String,
    val location: String,
    val description: String,
    val order: Int,
    val vesselName: String = "",
    val containerNumber: String = ""
)
