/*
 * Lists the two kinds of vessel, container or airplane.
 */
package com.melnovo.rs

enum class VesselType { CONTAINER, AIRPLANE }
