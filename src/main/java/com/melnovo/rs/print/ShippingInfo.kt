/*
 * Holds shipping contact details as five strings, with city, state and ZIP sharing one field.
 */
package com.melnovo.rs.print

data class ShippingInfo(
    val company: String,
    val street: String,
    val cityStateZip: String,
    val phone: String,
    val email: String
)
