/*
 * Holds one flyer's fields as an immutable value; each default instance gets a fresh random id and
 * its creation time in milliseconds.
 */
package com.melnovo.rs.flyer

import java.util.UUID

data class FlyerData(
    val id: String = UUID.randomUUID().toString(),
    val originCountryCode: String = "",
    val destinationCountryCode: String = "",
    val date: String = "",
    val cargoRate: String = "",
    val airRate: String = "",
    val otherInfo: String = "",
    val callToAction: String = "",
    val language: String = "EN",
    val templateId: Int = 1,
    val createdAt: Long = System.currentTimeMillis()
)
