/*
 * Manages three Bluetooth printer roles (label, receipt and invoice), each identified by a MAC
 * address taken from company settings and reported through its own status flow. refreshConnections
 * copies the addresses and then, in the background, sets each status from whether an address is
 * present. Printing and verification both go through createConnectedSocket, which opens a fresh
 * socket per call by trying secure, insecure and then channel-1 reflection sockets; the caller
 * closes it after use. scanForDevices combines paired devices with a live discovery run, keeping
 * only those that isThermalPrinter accepts.
 */
package com.melnovo.rs.print

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.melnovo.rs.CompanySettings
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PrinterManager {
    /**
     * Background scope for status refreshes; the SupervisorJob keeps one failed child from
     * cancelling the scope, and the work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Fixed service UUID passed to the secure and insecure socket strategies; the reflection
     * strategy uses a channel number instead.
     */
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    enum class ConnectionStatus {
        Disconnected, Scanning, Connecting, Connected, Error
    }

    /**
     * Each printer role has a private mutable flow written only inside this object and a read-only
     * StateFlow view for observers; all three start as Disconnected.
     */
    private val _labelPrinterStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val labelPrinterStatus: StateFlow<ConnectionStatus> = _labelPrinterStatus

    private val _receiptPrinterStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val receiptPrinterStatus: StateFlow<ConnectionStatus> = _receiptPrinterStatus

    private val _invoicePrinterStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val invoicePrinterStatus: StateFlow<ConnectionStatus> = _invoicePrinterStatus

    /**
     * Addresses read by verifyConnection and printData; they are public and can be set directly,
     * but refreshConnections overwrites all three from settings.
     */
    var labelPrinterMac: String? = null
    var receiptPrinterMac: String? = null
    var invoicePrinterMac: String? = null

    enum class PrinterType {
        LABEL, RECEIPT, INVOICE
    }

    /**
     * Delegates to refreshConnections, so calling it again just re-reads the settings.
     */
    fun initialize(settings: CompanySettings) {
        refreshConnections(settings)
    }

    fun refreshConnections(settings: CompanySettings) {
        labelPrinterMac = settings.labelPrinterMac
        receiptPrinterMac = settings.receiptPrinterMac
        invoicePrinterMac = settings.invoicePrinterMac

        // The MACs are copied synchronously before the launch, so a print call made right after
        // this sees the new addresses even while the status updates are still pending.
        scope.launch {
            checkConnectionStatus(labelPrinterMac, _labelPrinterStatus)
            checkConnectionStatus(receiptPrinterMac, _receiptPrinterStatus)
            checkConnectionStatus(invoicePrinterMac, _invoicePrinterStatus)
        }
    }

    /**
     * A null or blank address gives Disconnected and anything else gives Connected; the function
     * is suspend but does no suspending work.
     */
    private suspend fun checkConnectionStatus(mac: String?, status: MutableStateFlow<ConnectionStatus>) {
        if (mac.isNullOrBlank()) {
            status.value = ConnectionStatus.Disconnected
            return
        }
        
        // A configured MAC is reported as Connected without contacting the device
        status.value = ConnectionStatus.Connected
    }

    /**
     * Returns an open socket or null and reports ordinary failures only through logs; the caller
     * owns any returned socket and must close it.
     */
    private suspend fun createConnectedSocket(context: Context, mac: String): BluetoothSocket? {
        return withContext(Dispatchers.IO) {
            var socket: BluetoothSocket? = null
            var connected = false
            
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val adapter = bluetoothManager?.adapter
                
                // A missing adapter or Bluetooth switched off ends the attempt with null before
                // any device lookup.
                if (adapter == null || !adapter.isEnabled) {
                    return@withContext null
                }
                
                // An active discovery scan is stopped before connecting, because discovery
                // competes with connection attempts on the same adapter.
                if (adapter.isDiscovering) {
                    adapter.cancelDiscovery()
                }
                
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // lands in the outer catch and yields null.
                val device = adapter.getRemoteDevice(mac) ?: return@withContext null

                // Strategy 1: Secure Connection (Standard)
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket?.connect()
                    connected = true
                } catch (e: IOException) {
                    Log.w("PrinterManager", "Secure connection failed, trying insecure...", e)
                    // Closing the half-made socket releases it before the next strategy creates
                    // another.
                    try { socket?.close() } catch (ignored: Exception) {}
                }

                // Strategy 2: Insecure Connection (Fallback)
                if (!connected) {
                    try {
                        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                        socket?.connect()
                        connected = true
                    } catch (e: IOException) {
                        Log.w("PrinterManager", "Insecure connection failed, trying reflection...", e)
                        try { socket?.close() } catch (ignored: Exception) {}
                    }
                }

                // Strategy 3: Reflection (Channel 1 - Last Resort)
                if (!connected) {
                    try {
                        // Looks up the createRfcommSocket(int) method by reflection and opens
                        // channel 1 directly, skipping the service lookup by UUID; any failure
                        // here, including a missing method, ends with null.
                        val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        socket = m.invoke(device, 1) as BluetoothSocket
                        socket?.connect()
                        connected = true
                    } catch (e: Exception) {
                        Log.e("PrinterManager", "Reflection connection failed", e)
                        try { socket?.close() } catch (ignored: Exception) {}
                        return@withContext null
                    }
                }
                
                // Both the flag and isConnected must hold, so a socket whose connect returned but
                // that reports not connected still gives null.
                if (connected && socket?.isConnected == true) {
                    return@withContext socket
                }
                
                return@withContext null
                
            } catch (e: Exception) {
                // Catches failures outside the strategy blocks, such as a SecurityException when a
                // Bluetooth permission is missing, and logs only the message.
                Log.e("PrinterManager", "Socket creation failed: ${e.message}")
                return@withContext null
            }
        }
    }

    suspend fun verifyRawConnection(context: Context, mac: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Success means a socket opened; nothing is written to the printer, so this checks
            // reachability only.
            val socket = createConnectedSocket(context, mac)
            if (socket != null) {
                try {
                    // Short pause before closing the test connection
                    delay(200)
                } finally {
                    // Closed when the pause is cancelled too; a cancellation still propagates.
                    try { socket.close() } catch (e: Exception) {}
                }
                true
            } else {
                false
            }
        }
    }
    
    /**
     * Picks the address for the role; an unset or blank address returns false without touching
     * Bluetooth.
     */
    suspend fun verifyConnection(context: Context, type: PrinterType): Boolean {
        val targetMac = when(type) {
            PrinterType.LABEL -> labelPrinterMac
            PrinterType.RECEIPT -> receiptPrinterMac
            PrinterType.INVOICE -> invoicePrinterMac
        }
        if (targetMac.isNullOrBlank()) return false
        return verifyRawConnection(context, targetMac)
    }

    /**
     * Opens a new connection for each call and closes it at the end, so every print job pays the
     * full connect cost; returns false when no address is set, no socket opens, or any write
     * fails.
     */
    suspend fun printData(context: Context, type: PrinterType, data: ByteArray): Boolean {
        val targetMac = when(type) {
            PrinterType.LABEL -> labelPrinterMac
            PrinterType.RECEIPT -> receiptPrinterMac
            PrinterType.INVOICE -> invoicePrinterMac
        }
        
        if (targetMac.isNullOrBlank()) {
            Log.e("PrinterManager", "No printer configured for type $type")
            return false
        }

        return withContext(Dispatchers.IO) {
            val socket = createConnectedSocket(context, targetMac) ?: return@withContext false
            
            var success = false
            try {
                // Write in 1024-byte chunks with a pause after each chunk
                val chunkSize = 1024
                var offset = 0
                while (offset < data.size) {
                    // The last chunk takes the remainder: 2500 bytes are sent as 1024, 1024 and
                    // 452, with 60 ms after each, about 180 ms of pauses before the flush.
                    val length = kotlin.math.min(chunkSize, data.size - offset)
                    socket.outputStream?.write(data, offset, length)
                    offset += length
                    delay(60)
                }
                
                socket.outputStream?.flush()
                
                // Wait before closing the socket
                delay(1500) 
                
                // Success is set only after every chunk, the flush and the closing pause; an empty
                // array skips the loop but still flushes and waits.
                success = true
                
            } catch (e: Exception) {
                Log.e("PrinterManager", "Error sending data", e)
                success = false
            } finally {
                // The socket is closed on both the success and failure paths, after the result has
                // been decided.
                try { socket.close() } catch (e: Exception) { /* ignore */ }
            }
            
            return@withContext success
        }
    }

    /**
     * Suspends until discovery finishes, then returns the paired and newly found devices that pass
     * isThermalPrinter, or an empty list when Bluetooth is unavailable or off; every exit path
     * checks isActive before resuming, so the continuation is resumed at most once.
     */
    suspend fun scanForDevices(context: Context): List<BluetoothDeviceMock> {
        return suspendCancellableCoroutine { continuation ->
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bluetoothManager?.adapter
            
            if (adapter == null || !adapter.isEnabled) {
                continuation.resume(emptyList())
                return@suspendCancellableCoroutine
            }
            
            val discoveredDevices = mutableSetOf<BluetoothDeviceMock>()
            
            // First, check bonded devices (already paired)
            try {
                // Paired devices are added first, and a SecurityException here is ignored, so the
                // scan still proceeds with only the devices it discovers.
                adapter.bondedDevices?.forEach { device ->
                    if (isThermalPrinter(device)) {
                        // A device without a name is listed under its address.
                        discoveredDevices.add(BluetoothDeviceMock(device.name ?: device.address ?: "Unknown Device", device.address))
                    }
                }
            } catch (e: SecurityException) {
            }
            
            // Define Receiver to listen for new devices
            val receiver = object : android.content.BroadcastReceiver() {
                // Runs for each broadcast until discovery ends; found devices accumulate in the
                // shared set that the final resume copies.
                override fun onReceive(ctx: Context, intent: android.content.Intent) {
                    when(intent.action) {
                        android.bluetooth.BluetoothDevice.ACTION_FOUND -> {
                            val device: android.bluetooth.BluetoothDevice? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, android.bluetooth.BluetoothDevice::class.java)
                            } else {
                                // Older API levels use the untyped getParcelableExtra, while
                                // TIRAMISU and later use the overload that takes the class.
                                intent.getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                            }
                            
                            device?.let {
                                if (isThermalPrinter(it)) {
                                    discoveredDevices.add(BluetoothDeviceMock(it.name ?: it.address ?: "Unknown Device", it.address))
                                }
                            }
                        }
                        android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            // The receiver unregisters itself here, which stops further callbacks
                            // before the list is handed back.
                            try { context.unregisterReceiver(this) } catch (e: Exception) {}
                             if (continuation.isActive) {
                                 continuation.resume(discoveredDevices.toList())
                             }
                        }
                    }
                }
            }

            val filter = android.content.IntentFilter().apply {
                addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            
            try {
                context.registerReceiver(receiver, filter)
            } catch (e: Exception) {
                // Failed to register, return what we have so far
                if (continuation.isActive) continuation.resume(discoveredDevices.toList())
                return@suspendCancellableCoroutine
            }
            
            // When startDiscovery returns false or throws, no ACTION_DISCOVERY_FINISHED will
            // arrive, so the receiver is removed and the paired devices found so far are returned
            // at once.
            val started = try { adapter.startDiscovery() } catch (e: Exception) { false }
            
            if (!started) {
                 try { context.unregisterReceiver(receiver) } catch (e: Exception) {}
                 if (continuation.isActive) continuation.resume(discoveredDevices.toList())
            }

            // On cancellation the running discovery is stopped and the receiver removed;
            // exceptions, such as unregistering a receiver that was already removed, are
            // swallowed.
            continuation.invokeOnCancellation {
                try {
                    if (adapter.isDiscovering) {
                        adapter.cancelDiscovery()
                    }
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * An imaging major class is accepted whatever the name; otherwise the name must contain one of
     * the keywords, ignoring case.
     */
    fun isThermalPrinter(device: android.bluetooth.BluetoothDevice): Boolean {
        // A missing name becomes empty, which contains no keyword, so an unnamed non-imaging
        // device is rejected.
        val name = device.name ?: ""
        val majorClass = device.bluetoothClass?.majorDeviceClass
        
        if (majorClass == android.bluetooth.BluetoothClass.Device.Major.IMAGING) {
            return true
        }
        
        val keywords = listOf("Printer", "Label", "Jaden", "Thermal", "Pos", "Receipt", "Munbyn", "Rollo", "Zebra", "TSC", "Bixolon", "Epson", "Star")
        // Matching is by substring: a name such as Shop Receipt 58 passes through Receipt, and
        // short keywords like Pos also match inside longer words.
        return keywords.any { name.contains(it, ignoreCase = true) }
    }
}
