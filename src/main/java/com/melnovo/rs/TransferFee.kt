/*
 * A per-country pair of inbound and outbound fees, stored as Double values.
 */
package com.melnovo.rs

data class TransferFee(
    val id: String,
    val countryName: String,
    val inboundFee: Double,
    val outboundFee: Double
)
