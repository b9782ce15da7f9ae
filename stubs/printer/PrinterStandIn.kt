// Stand-in for the Bluetooth label printer (a device) in tests under Robolectric. Robolectric's Bluetooth
// shadows hand every RFCOMM socket the app opens out as one shared socket; this printer owns that socket's
// far end and keeps every byte the app writes to it, so a print job runs to its end. It also answers
// discovery with its name, as a printer that is switched on does.
package stubs.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class PrinterStandIn(private val app: Application, val name: String = "Label Printer", val mac: String = "00:11:22:33:44:55") {
    private val received = ByteArrayOutputStream()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val device: BluetoothDevice by lazy { adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) } }

    /** Bluetooth on (with its permissions granted), the printer reachable and ready for the next job. */
    fun switchOn(): PrinterStandIn {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        ShadowBluetoothDevice.reset() // a fresh shared socket: the app closes the last one after each job
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        thread(isDaemon = true) {
            val buf = ByteArray(4096)
            // Ends when the app's writing thread is gone ("write end dead").
            try { while (true) { val n = sink.read(buf); if (n < 0) break; synchronized(received) { received.write(buf, 0, n) } } } catch (e: IOException) {}
        }
        return this
    }

    /** Answers a running discovery: found, then finished. */
    fun announce() {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    /** What the printer has been sent so far. */
    fun received(): ByteArray = synchronized(received) { received.toByteArray() }
}
