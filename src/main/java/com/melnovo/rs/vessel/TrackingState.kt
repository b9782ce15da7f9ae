/*
 * Names three tracking phases, FUTURE, CURRENT and PAST, with no other data.
 */
package com.melnovo.rs.vessel

enum class TrackingState { FUTURE, CURRENT, PAST }
