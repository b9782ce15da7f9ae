package com.melnovo.rs.shipments

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.Shipment
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.print.PrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository {

    // --- HELPER: Get Customer by ID ---
     fun getCustomerByIdFlow(customerId: String): StateFlow<Customer?> {
        // Every call builds a new StateFlow. It holds null until the first emission and whenever
        // no customer has this ID.
        return customers.map { list -> list.find { it.id == customerId } }
            .stateIn(repositoryScope, SharingStarted.Lazily, null)
    }

     fun getVesselById(vesselId: String): CargoVessel? {
        // Reads a snapshot of the current list, so later updates are not seen by the caller.
        return vessels.value.find { it.id == vesselId }
    }

     fun getShipmentById(shipmentId: String): Shipment? {
        // Flatten the list of lists to find the shipment
        return customers.value.flatMap { it.shipments }.find { it.id == shipmentId }
    }

     fun getPendingTransferByCode(code: String): MoneyTransfer? {
        return _moneyTransfers.value.find {
            // The code match ignores case, and only PENDING transfers count, so a code already
            // used returns null.
            it.pickupCode.equals(code, ignoreCase = true) && it.status == TransferStatus.PENDING
        }
    }

     fun getTransferById(id: String): MoneyTransfer? {
        return _moneyTransfers.value.find { it.transactionId == id }
    }
private lateinit var dao: PgcDao
private lateinit var context: Context



    // --- SHARED PREFERENCES ---
private lateinit var PREFS_NAME: String
private lateinit var KEY_PRESET_PRICES: String

    private val _settings = MutableStateFlow(CompanySettings())


    private lateinit var _posSales: MutableStateFlow<List<com.melnovo.rs.operations.pos.PosSaleTransaction>>

     fun savePosSale(transaction: com.melnovo.rs.operations.pos.PosSaleTransaction) {
        // The newest sale goes first, so the list stays newest-first.
        _posSales.update { currentSales -> listOf(transaction) + currentSales }

        // The payload is built on the calling thread, before the launch, so it reflects the
        // transaction as passed in.
        val jsonPayload = JSONObject().apply {
            put("id", transaction.id)
            put("shipment_id", transaction.shipmentId)
            put("employee_id", transaction.employeeId)
            put("payment_method", transaction.paymentMethod.name)
            put("total_amount", transaction.totalAmount)
            put("date", transaction.date.time)

            val jsonItems = JSONArray()
            transaction.items.forEach { item ->
                jsonItems.put(JSONObject().apply {
                    put("id", item.id)
                    // JSONObject.put with null removes the key, so missing values are sent as ""
                    // to keep every key present.
                    put("original_item_id", item.originalItemId ?: "")
                    put("name", item.name)
                    put("price", item.price)
                    put("quantity", item.quantity)
                    // Local content/file images are embedded as base64; other references are sent as-is.
                    val imageRef = item.imageUri
                    // image_uri is always written. It is "" when no image exists or when the image
                    // was embedded as base64.
                    if (!imageRef.isNullOrBlank()) {
                        if (imageRef.startsWith("content://") || imageRef.startsWith("file://")) {
                            val base64 = uriStringToBase64(imageRef)
                            if (base64 != null) {
                                put("image_base64", base64)
                                put("image_uri", "")
                            } else {
                                put("image_uri", imageRef)
                            }
                        } else {
                            put("image_uri", imageRef)
                        }
                    } else {
                        put("image_uri", "")
                    }
                    put("barcode", item.barcode ?: "")
                })
            }
            put("items", jsonItems)
        }

        repositoryScope.launch {
            try {
                // --- UPDATE CATALOG QUANTITIES (NOT JUST UI) ---
                _rawItems.update { currentList ->
                    currentList.map { item ->
                        val isSold = transaction.items.any { it.originalItemId == item.id }

                        // Flag catalog items that were sold in this transaction
                        if (isSold) item.copy(isSold = true) else item
                    }
                }

                // A catalog item matches on originalItemId or on barcode. find takes only the
                // first sold line that matches.
                _manualPosItems.update { currentList ->
                    currentList.map { catalogItem ->
                        // Find if this item exists in the recent POS sale
                        val soldItem = transaction.items.find {
                            (it.originalItemId != null && it.originalItemId == catalogItem.id) ||
                                    (it.barcode != null && it.barcode == catalogItem.barcode)
                        }

                        if (soldItem != null) {
                            // Deduct the sold quantity from the catalog stock
                            // (Preserves existing discrepancies!)
                            val newStock = maxOf(0, catalogItem.stock - soldItem.quantity)
                            catalogItem.copy(stock = newStock)
                        } else {
                            catalogItem
                        }
                    }
                }

                // Save the updated catalog to disk
                saveCachedManualItemsToFile(_manualPosItems.value)

                // Queue for background cloud sync
                val action = buildPendingSyncAction("save_pos_sale", jsonPayload.toString())
                // The action is stored and the worker enqueued before the direct send, so a
                // failure in that send still leaves the sale queued.
                dao.insertSyncAction(action)
                SyncWorker.enqueue(context)

                // Also try to send immediately
                sendPostRequest("save_pos_sale", jsonPayload)
            } catch (e: Exception) {
                // Any failure is only logged. The in-memory sale added above stays in place.
                Log.e("PGC_POS", "Failed to queue POS sale", e)
            }
        }
    }
    // --- HELPERS & INTERNAL FAN-OUTS ---

    /**
     * Builds the company settings from SharedPreferences.
     */
    private fun loadLocalSettings(): CompanySettings {
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        // Preset prices live as a JSON string under their own key, not as separate preference
        // fields.
        val savedPrices = loadLocalPresetPrices(prefs)
        return CompanySettings(
            companyName = prefs.getString("global_company_name", "Example Freight") ?: "Example Freight",
            streetAddress = prefs.getString("global_street", "") ?: "",
            city = prefs.getString("global_city", "") ?: "",
            state = prefs.getString("global_state", "") ?: "",
            zipCode = prefs.getString("global_zip", "") ?: "",
            phoneNumber = prefs.getString("global_phone", "") ?: "",
            userEmail = prefs.getString("global_email", "") ?: "",
            country = prefs.getString("global_country", "") ?: "",
            registrationNumber = prefs.getString("global_registration_number", "") ?: "",
            taxNumber = prefs.getString("global_tax_number", "") ?: "",
            labelPrinterName = prefs.getString("label_printer_name", null),
            labelPrinterMac = prefs.getString("label_printer_mac", null),
            receiptPrinterName = prefs.getString("receipt_printer_name", null),
            receiptPrinterMac = prefs.getString("receipt_printer_mac", null),
            invoicePrinterName = prefs.getString("invoice_printer_name", null),
            invoicePrinterMac = prefs.getString("invoice_printer_mac", null),
            presetPrices = savedPrices
        )
    }

    /**
     * Persists the current global company settings to SharedPreferences.
     */
    private fun saveSettingsToPrefs(settings: CompanySettings) {
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        prefs.edit().apply {
            putString("global_company_name", settings.companyName)
            putString("global_street", settings.streetAddress)
            putString("global_city", settings.city)
            putString("global_state", settings.state)
            putString("global_zip", settings.zipCode)
            putString("global_phone", settings.phoneNumber)
            putString("global_email", settings.userEmail)
            putString("global_country", settings.country)
            putString("global_registration_number", settings.registrationNumber)
            putString("global_tax_number", settings.taxNumber)
            // apply() writes in the background. Printer fields and preset prices are not written
            // here; they are saved by their own methods.
            apply()
        }
    }

    /**
     * Load preset prices from SharedPreferences so they appear instantly on launch.
     */
    private fun loadLocalPresetPrices(prefs: SharedPreferences? = null): List<PresetPrice> {
        val sharedPrefs = prefs ?: context.getSharedPreferences(PREFS_NAME, 0)
        // A missing key yields an empty list.
        val jsonStr = sharedPrefs.getString(KEY_PRESET_PRICES, null) ?: return emptyList()
        val result = mutableListOf<PresetPrice>()
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                result.add(PresetPrice(
                    id = obj.optInt("id", 0),
                    item = obj.optString("item"),
                    price = obj.optDouble("price", 0.0)
                ))
            }
        } catch (e: Exception) { Log.e("PGC_SETTINGS", "Failed to parse local preset prices", e) }
        // On a parse error, the entries read before the bad element are still returned.
        return result
    }

    /**
     * Persists printer configurations to the local store and the settings flow.
     */
    fun updatePrinterConfiguration(
        lName: String?, lMac: String?,
        rName: String?, rMac: String?,
        iName: String?, iMac: String?
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        prefs.edit().apply {
            putString("label_printer_name", lName)
            putString("label_printer_mac", lMac)
            putString("receipt_printer_name", rName)
            putString("receipt_printer_mac", rMac)
            putString("invoice_printer_name", iName)
            putString("invoice_printer_mac", iMac)
            apply()
        }

        // The settings flow is updated after the prefs edit, so the refresh below sees the new
        // printers.
        _settings.update { current ->
            current.copy(
                labelPrinterName = lName,
                labelPrinterMac = lMac,
                receiptPrinterName = rName,
                receiptPrinterMac = rMac,
                invoicePrinterName = iName,
                invoicePrinterMac = iMac
            )
        }
        // Connections are refreshed from the updated settings value.
        PrinterManager.refreshConnections(_settings.value)
    }

    fun updatePresetPrices(prices: List<PresetPrice>) {
        // Memory is updated first, so the new prices show even if saving or the push fails.
        _settings.update { current -> current.copy(presetPrices = prices) }
        // Persist locally so prices survive app restarts
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        try {
            val arr = org.json.JSONArray()
            for (p in prices) {
                arr.put(org.json.JSONObject().apply {
                    put("id", p.id)
                    put("item", p.item)
                    put("price", p.price)
                })
            }
            // The whole list replaces the stored JSON. An empty list stores "[]".
            prefs.edit().putString(KEY_PRESET_PRICES, arr.toString()).apply()
        } catch (e: Exception) {
            Log.e("PGC_SETTINGS", "Failed to save preset prices locally", e)
        }
        repositoryScope.launch {
            try {
                // The push runs off the caller's thread. A failure is only logged, and the local
                // copy remains.
                syncPresetPrices(prices, this@ShippingRepository)
            } catch(e: Exception) { Log.e("PGC_SETTINGS", "Network push failed, prices will sync via offline queue", e) }
        }
    }
}
