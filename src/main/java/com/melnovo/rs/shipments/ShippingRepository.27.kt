package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.ItemType
import com.melnovo.rs.TrackingEventData
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.localdb.TrackingEventEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later updates can still
     * launch. Work here runs on the main dispatcher unless a call switches context.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val PREFS_NAME = "PgcPrefs"

    private val KEY_IS_LOGGED_IN = "is_logged_in"

    private val _settings = MutableStateFlow(CompanySettings())

    val settings: StateFlow<CompanySettings> = _settings.asStateFlow()

    fun updateCompanyDetails(
        name: String,
        street: String,
        city: String,
        state: String,
        zip: String,
        country: String,
        phone: String,
        email: String,
        registrationNumber: String,
        taxNumber: String
    ) {
        // Retry until the new settings replace the current value atomically
        var oldValue: CompanySettings
        var newValue: CompanySettings
        // compareAndSet succeeds only while the value still equals oldValue. On a concurrent
        // change the copy is rebuilt from the newer value, so fields not passed in here are kept.
        do {
            oldValue = _settings.value
            newValue = oldValue.copy(
                companyName = name,
                userEmail = email,
                streetAddress = street,
                country = country,
                registrationNumber = registrationNumber,
                taxNumber = taxNumber,
                city = city,
                state = state,
                zipCode = zip,
                phoneNumber = phone
            )
        } while (!_settings.compareAndSet(oldValue, newValue))

        // This saves whatever is current after the swap, which can already include a later
        // concurrent update.
        saveSettingsToPrefs(_settings.value)

        val jsonData = JSONObject()
        jsonData.put("company_name", name)
        jsonData.put("street_address", street)
        jsonData.put("city", city)
        jsonData.put("state", state)
        jsonData.put("zip_code", zip)
        jsonData.put("country", country)
        jsonData.put("phone_number", phone)
        jsonData.put("user_email", email)
        jsonData.put("registration_number", registrationNumber)
        jsonData.put("tax_number", taxNumber)

        // Queue the change for background sync, then try to send it right away
        repositoryScope.launch {
            // The pending action is stored before the direct request, so it stays queued even if
            // the request fails.
            val syncAction = buildPendingSyncAction("save_settings", jsonData.toString())
            dao.insertSyncAction(syncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("save_settings", jsonData)
        }
    }

    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun setLoggedIn(context: Context, isLoggedIn: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply()
    }

    /**
     * The label match ignores case, so "Box" matches a preset named "box". If no preset matches,
     * the "Other (Custom)" preset is used, then 0.0. With duplicate labels the first one wins.
     */
    fun getPriceForItemType(itemType: ItemType): Double {
        val targetLabel = itemType.label
        val presets = _settings.value.presetPrices
        val match = presets.find { it.item.equals(targetLabel, ignoreCase = true) }
        if (match != null) {
            return match.price
        }
        val fallback = presets.find { it.item.equals("Other (Custom)", ignoreCase = true) }
        return fallback?.price ?: 0.0
    }

    suspend fun getLocalTrackingEvents(trackingNumber: String): List<TrackingEventData> {
        return withContext(Dispatchers.IO) {
            val entities = dao.getTrackingEvents(trackingNumber)
            val events = entities.map { entity ->
                TrackingEventData(
                    date = entity.date,
                    location = entity.location,
                    description = entity.description,
                    order = entity.eventOrder,
                    containerNumber = entity.containerNumber
                )
            }
            events
        }
    }

    suspend fun fetchServerSideTracking(trackingNumber: String): List<TrackingEventData> {
        return withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject()
                payload.put("tracking_number", trackingNumber)

                val response = sendPostRequest("get_tracking_callback", payload) as? String
                // Only a body that starts with "[" after trimming is parsed. A null, non-string or
                // object response gives an empty list.
                if (response != null && response.trim().startsWith("[")) {
                    val array = JSONArray(response)
                    val list = mutableListOf<TrackingEventData>()
                    var i = 0
                    while (i < array.length()) {
                        val obj = array.getJSONObject(i)
                        val evt = TrackingEventData(
                            date = obj.optString("event_date"),
                            location = obj.optString("event_location"),
                            description = obj.optString("event_description"),
                            order = obj.optInt("event_order", 0),
                            containerNumber = obj.optString("container_number")
                        )
                        // optString returns "" for missing keys. An event with neither a
                        // description nor a location is dropped.
                        if (evt.description.isNotEmpty() || evt.location.isNotEmpty()) {
                            list.add(evt)
                        }
                        i++
                    }

                    // A missing event_order counts as 0. The stable sort keeps server order among
                    // ties, so orders 3, 1, 0 become 0, 1, 3.
                    list.sortedBy { it.order }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("PGC_TRACKING", "Sync Error", e)

                emptyList()
            }
        }
    }

    suspend fun saveTrackingDataToServer(
        vesselId: String,
        trackingNumber: String,
        events: List<TrackingEventData>
    ) {
        withContext(Dispatchers.IO) {
            try {
                // Local events are replaced wholesale, so an empty list leaves none stored for
                // this tracking number.
                dao.deleteTrackingEvents(trackingNumber)
                if (events.isNotEmpty()) {
                    val entities = events.map { evt ->
                        TrackingEventEntity(
                            id = 0,
                            trackingNumber = trackingNumber,
                            date = evt.date,
                            location = evt.location,
                            description = evt.description,
                            eventOrder = evt.order,
                            containerNumber = evt.containerNumber
                        )
                    }
                    dao.insertTrackingEvents(entities)
                }
                val eventsArray = JSONArray()
                for (evt in events) {
                    val obj = JSONObject()
                    obj.put("event_date", evt.date)
                    obj.put("event_location", evt.location)
                    obj.put("event_description", evt.description)
                    obj.put("event_order", evt.order)
                    obj.put("container_number", evt.containerNumber)
                    eventsArray.put(obj)
                }

                val jsonData = JSONObject()
                jsonData.put("vessel_id", vesselId)
                jsonData.put("tracking_number", trackingNumber)
                jsonData.put("events", eventsArray)

                // Queued before the direct send so the update still reaches the sync queue if the
                // request throws. Exceptions are logged, not rethrown.
                val syncAction = buildPendingSyncAction("update_tracking_events", jsonData.toString())
                dao.insertSyncAction(syncAction)
                SyncWorker.enqueue(context)
                val response = sendPostRequest("update_tracking_events", jsonData) as? String
                if (response != null) {
                    Log.d("PGC_TRACKING", "Server Update Response: $response")
                }
            } catch (e: Exception) {
                Log.e("PGC_TRACKING", "Failed to save tracking data to server", e)
            }
        }
    }
}
