/*
 * One labelled map location, flagged as current, origin or destination point.
 */
package com.melnovo.rs.vessel

data class MapPoint(
    val lat: Double,
    val lon: Double,
    val title: String,
    val isCurrent: Boolean = false,
    val isOrigin: Boolean = false,
    val isDest: Boolean = false
)
