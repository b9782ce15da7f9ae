/*
 * Confirms that a chosen printer accepts a connection before it is selected.
 */
package com.melnovo.rs.control

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.R
import com.melnovo.rs.print.BluetoothDeviceMock
import com.melnovo.rs.print.PrinterManager

suspend fun verifyPrinterSelection(
    context: Context,
    device: BluetoothDeviceMock,
    onPrinterSelected: (String, String) -> Unit,
    verifyingDeviceAddress: MutableState<String?>
) {
    // Suspends while PrinterManager tries the device's address; the Boolean result alone decides
    // the branch.
    val isConnected = PrinterManager.verifyRawConnection(context, device.address)
    if (isConnected) {
        onPrinterSelected(device.name, device.address)
    } else {
        Toast.makeText(context, context.getString(R.string.toast_connection_failed_is_printer_on), Toast.LENGTH_LONG).show()
        // Only this failure path resets verifyingDeviceAddress; on success it stays set, and the
        // callback receives the name and then the address.
        verifyingDeviceAddress.value = null
    }
}
