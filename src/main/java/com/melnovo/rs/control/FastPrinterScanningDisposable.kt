/*
 * Serves as the cleanup result of a Compose DisposableEffect for printer scanning. When the effect
 * leaves, it unregisters the scanning receiver and cancels Bluetooth discovery if it is still
 * running.
 */
package com.melnovo.rs.control

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class FastPrinterScanningDisposable(
    private val context: Context,
    private val receiver: FastPrinterScanningReceiver,
    private val adapter: BluetoothAdapter?
) : DisposableEffectResult {

    @SuppressLint("MissingPermission")
    override fun dispose() {
        try {
            context.unregisterReceiver(receiver)
            if (adapter?.isDiscovering == true) {
                adapter.cancelDiscovery()
            }
        } catch (e: Exception) {
        }
    }
}
