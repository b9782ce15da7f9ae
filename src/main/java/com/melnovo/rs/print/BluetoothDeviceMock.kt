/*
 * Pairs a Bluetooth device's display name with its address as plain strings.
 */
package com.melnovo.rs.print

data class BluetoothDeviceMock(
    val name: String,
    val address: String
)
