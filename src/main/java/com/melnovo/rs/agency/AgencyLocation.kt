/*
 * Describes an agency location's address, manager contacts, coordinates and opening hours; every
 * field has a default, so an instance can be built with no arguments.
 */
package com.melnovo.rs.agency

import java.util.UUID

/**
 * New instances get a random UUID id and an epoch-millisecond createdAt at construction unless
 * given.
 */
data class AgencyLocation(
    val id: String = UUID.randomUUID().toString(),
    val locationNumber: String = "",
    val name: String = "",
    val city: String = "",
    val stateProvince: String = "",
    val country: String = "",
    val fullAddress: String = "",
    val managerEmail: String = "",
    val managerName: String = "",
    val managerPhone: String = "",
    val zipCode: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val imageUrl: String = "",
    val hoursOfOperation: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
