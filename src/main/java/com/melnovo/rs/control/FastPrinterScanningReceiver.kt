/*
 * Collects nearby thermal printers during Bluetooth discovery into a Compose snapshot list and
 * reports when discovery ends. Found devices pass through the PrinterManager filter, become
 * BluetoothDeviceMock entries and are deduplicated by address. The discovery-finished broadcast
 * clears the scanning flag, which this receiver itself never sets to true.
 */
package com.melnovo.rs.control

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melnovo.rs.R
import com.melnovo.rs.print.BluetoothDeviceMock
import com.melnovo.rs.print.PrinterManager

class FastPrinterScanningReceiver(
    private val foundDevices: SnapshotStateList<BluetoothDeviceMock>,
    private val isScanningState: MutableState<Boolean>
) : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // Android 13 (API 33) added the class-typed getParcelableExtra, so older versions
                // fall back to the untyped, deprecated overload.
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                device?.let {
                    // A SecurityException, such as one from a missing Bluetooth permission, skips
                    // only this device and leaves the receiver running.
                    try {
                        // Target Thermal Printer Devices only
                        if (PrinterManager.isThermalPrinter(it)) {
                            // A device that reports no name is still listed, under a localized
                            // placeholder label.
                            val name = it.name ?: context.getString(R.string.status_unknown_device)
                            val address = it.address
                            // Add to list if not already added
                            if (foundDevices.none { existing -> existing.address == address }) {
                                foundDevices.add(
                                    BluetoothDeviceMock(name = name, address = address)
                                )
                            }
                        }
                    } catch (e: SecurityException) {}
                }
            }
            android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                isScanningState.value = false
            }
        }
    }
}
