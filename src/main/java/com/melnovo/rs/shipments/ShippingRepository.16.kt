package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.TransferFee
import com.melnovo.rs.UserProfile
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.CustomerEntity
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.ShipmentEntity
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.localdb.VesselEntity
import com.melnovo.rs.operations.pos.PosSaleItem
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalCoroutinesApi::class)
class ShippingRepository(context: Context) {

    private val context = context.applicationContext
    private val dao: PgcDao
    private val repositoryScope: CoroutineScope
    private val PREFS_NAME: String

    private val _rawItems = MutableStateFlow<List<QuoteItem>>(emptyList())
    private val _rawPayments = MutableStateFlow<List<Payment>>(emptyList())

    private val _settings = MutableStateFlow(CompanySettings())
    private val settings: StateFlow<CompanySettings> = _settings

    private val _transferFees = MutableStateFlow<List<TransferFee>>(emptyList())

    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(emptyList())

    private val _moneyTransfers = MutableStateFlow<List<MoneyTransfer>>(emptyList())

    private val _flyers = MutableStateFlow<List<FlyerData>>(emptyList())

    private val _userProfile: MutableStateFlow<UserProfile>

    suspend fun fetchAndRefreshData() {
        val currentEmail = _userProfile.value.email
        val normalizedEmail = currentEmail.trim().lowercase(Locale.US)
        if (normalizedEmail.isNotBlank()) {
            // While this account has queued local actions, no fetch happens. The worker is
            // enqueued and the call returns, so server data cannot replace the in-memory lists and
            // cache files before those actions are sent.
            val hasPendingActions = dao.getPendingActionsForOwner(normalizedEmail).isNotEmpty()
            if (hasPendingActions) {
                SyncWorker.enqueue(context)
                return
            }
        }
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val syncKey = syncTimestampKey(currentEmail)
        // A blank email always requests everything with 0, and its cursor is never stored.
        val lastSync = if (currentEmail.isBlank()) 0L else sharedPrefs.getLong(syncKey, 0L)
        val requestData = JSONObject().apply {
            put("last_sync", lastSync)
        }
        val responseString = sendPostRequest("fetch_all", requestData)
        if (responseString != null) {
            try {
                val json = JSONObject(responseString)
                if (json.optString("status") == "success") {
                    // A missing "data" object throws and lands in the catch, so the cursor is not
                    // advanced.
                    val data = json.getJSONObject("data")
                    parseAndStoreData(data)
                    // Only record the sync time when a user is actually signed in.
                    if (currentEmail.isNotBlank()) {
                        // This is written only after parseAndStoreData returns without throwing.
                        // It records device time at completion, not a server value, and the Room
                        // inserts launched there may still be running.
                        sharedPrefs.edit().putLong(syncKey, System.currentTimeMillis()).apply()
                    }
                }
            } catch (e: Exception) {
                Log.e("PGC_PARSE", "Error parsing sync data", e)
            }
        }
    }

    // Per-account key for the delta-sync cursor.
    private fun syncTimestampKey(email: String): String {
        val safeEmail = email.trim().lowercase(Locale.US)
        return "last_sync_timestamp_$safeEmail"
    }

    private fun parseAndStoreData(data: JSONObject) {
        // 1. Parse everything to memory
        val allCustomers = parseCustomers(data.optJSONArray("customers"))
        val allVessels = parseVessels(data.optJSONArray("vessels"))
        val allShipments = parseShipments(data.optJSONArray("shipments"))
        val allItems = parseItems(data.optJSONArray("items"))
        val allPayments = parsePayments(data.optJSONArray("payments"))
        val allTransfers = parseTransfers(data.optJSONArray("transfers"))
        val allFlyers = parseFlyers(data.optJSONArray("flyers"))

        // Parse Manual POS Items
        val manualItems = parseManualPosItems(data.optJSONArray("manual_items"))
        // Unlike fees and prices, these lists are always replaced, even when the server sends an
        // empty or missing array.
        _manualPosItems.value = manualItems
        saveCachedManualItemsToFile(manualItems) // <--- SAVE FOR OFFLINE

        // 2. Update UI Flows
        _flyers.value = allFlyers
        saveCachedFlyersToFile(allFlyers) // <--- SAVE FOR OFFLINE

        _rawItems.value = allItems
        saveCachedItemsToFile(allItems)

        _rawPayments.value = allPayments
        saveCachedPaymentsToFile(allPayments)

        _moneyTransfers.value = allTransfers
        saveCachedTransfersToFile(allTransfers)

        // Parse Company Settings from the 'company_settings' object
        val globalSettingsObj = data.optJSONObject("company_settings")
        if (globalSettingsObj != null) {
            // companyName keeps its current value when the key is absent. Every other field falls
            // back to an empty string, clearing what was there.
            _settings.update { current ->
                current.copy(
                    companyName = globalSettingsObj.optString("company_name", current.companyName),
                    companyEmail = globalSettingsObj.optString("company_email", ""),
                    companyStreet = globalSettingsObj.optString("company_street", ""),
                    companyCountry = globalSettingsObj.optString("company_country", ""),
                    registrationNumber = globalSettingsObj.optString("registration_number", ""),
                    taxNumber = globalSettingsObj.optString("tax_number", ""),
                    companyCity = globalSettingsObj.optString("company_city", ""),
                    companyState = globalSettingsObj.optString("company_state", ""),
                    companyZip = globalSettingsObj.optString("company_zip", ""),
                    companyPhone = globalSettingsObj.optString("company_phone", "")
                )
            }
            // --- SAVE SETTINGS TO LOCAL STORAGE ---
            saveSettingsToPrefs(_settings.value)
        }

        // Parse Transfer Fees
        val fees = parseTransferFees(data.optJSONArray("transfer_fees"))
        // An empty or missing fee list leaves the previous fees and their cache file untouched.
        if(fees.isNotEmpty()) {
            _transferFees.value = fees
            saveCachedTransferFeesToFile(fees) // <--- SAVE TO LOCAL FILE
        }

        val serverPrices = parsePrices(data.optJSONArray("prices"))

        if (serverPrices.isNotEmpty()) {
            // 1. If Server sent prices, use them
            _settings.update { current -> current.copy(presetPrices = serverPrices) }
        } else {
            // 2. If Server sent NOTHING, check if we already have locally saved prices
            val localPrices = loadLocalPresetPrices()
            if (localPrices.isNotEmpty()) {
                _settings.update { current -> current.copy(presetPrices = localPrices) }
            }
        }

        // 3. Update Room Database with Core Entities
        repositoryScope.launch {
            // These writes run in a launched coroutine, so they may finish after this function
            // returns, when the flows above are already updated. Inserts run in order: customers,
            // vessels, shipments.
            dao.insertCustomers(allCustomers.map { CustomerEntity(it.id, it.name, it.email, it.phone, it.address) })
            dao.insertVessels(allVessels.map {
                VesselEntity(it.id, it.type.name, it.bookingNumber, it.trackingNumber, it.originCity, it.originCountry, it.destinationCity, it.destinationCountry, it.shippingDate, it.deliveryDate, it.isTracking, it.createdAt)
            })
            // Nullable shipment fields are stored as 0.0 or "", so null and empty cannot be told
            // apart once read back.
            dao.insertShipments(allShipments.map {
                // --- Handle Null values for Room Entity ---
                ShipmentEntity(
                    it.id,
                    it.vesselId,
                    it.customerId,
                    it.receiverName,
                    it.receiverAddress,
                    it.receiverPhone,
                    it.quotePrice ?: 0.0, // Coalesce Double
                    it.isDelivered,
                    it.sentToPos,
                    it.invoicePdfUrl ?: "", // Coalesce String
                    it.deliveredBy ?: "",   // Coalesce String
                    it.deliveredAt ?: "",   // Coalesce String
                    it.paidInFullDate ?: "",// Coalesce String
                    it.deliverySignatureUrl ?: "", // Coalesce String
                    it.createdAt
                )
            })
        }
    }

    private fun parseCustomers(jsonArray: JSONArray?): List<Customer> {
        val list = ArrayList<Customer>()
        // A missing array yields an empty list. A non-object element makes getJSONObject throw,
        // which aborts the whole parse. Missing fields become "".
        if (jsonArray == null) return list
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(Customer(
                id = obj.optString("id"),
                name = obj.optString("name"),
                email = obj.optString("email"),
                phone = obj.optString("phone"),
                address = obj.optString("address")
            ))
        }
        return list
    }

}
