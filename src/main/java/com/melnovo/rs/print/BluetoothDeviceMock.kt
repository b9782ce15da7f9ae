package com.melnovo.rs.print

// ==== Mock Bluetooth Classes ====

data class BluetoothDeviceMock(
    val name: String,
    val address: String
)
