package com.melnovo.rs

// Customer Data Model
data class Customer(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val address: String,
    val shipments: List<Shipment> = emptyList()
)
