/*
 * Keeps a Room cache of agency locations and agent access grants in step with a remote JSON
 * bridge, and publishes them as StateFlows together with per-location activity logs that are
 * fetched on demand. Construction starts two collectors that push DAO flow emissions into the
 * location and access state, plus a loop that waits for a session token and then refreshes the
 * cache every ten minutes. Write methods post JSON through sendPostRequest. When no response comes
 * back they queue a pending sync action tagged with the cached owner email and schedule
 * SyncWorker. On success they refetch, so the DAO flows emit the server's data.
 */
package com.melnovo.rs.agency

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.melnovo.rs.localdb.AgencyLocationEntity
import com.melnovo.rs.localdb.AgentLocationAccessEntity
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.localdb.PendingSyncActionEntity
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.security.SecureSessionStore
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

class AgencyRepository(private val context: Context) {

    /**
     * SupervisorJob keeps one failing coroutine, such as a collector or the sync loop, from
     * cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pgcDao = AppDatabase.getDatabase(context).pgcDao()

    /**
     * Internal rather than private, so module code such as the collectors started in init can set
     * it. Its values come from the DAO flow, not from direct writes in this class.
     */
    internal val _locations = MutableStateFlow<List<AgencyLocation>>(emptyList())
    val locations: StateFlow<List<AgencyLocation>> = _locations

    internal val _agentAccesses = MutableStateFlow<List<AgentLocationAccess>>(emptyList())
    val agentAccesses: StateFlow<List<AgentLocationAccess>> = _agentAccesses

    /**
     * Held only in memory. Each fetchReportsForLocation call replaces the whole list.
     */
    private val _activityLogs = MutableStateFlow<List<AgencyActivityLog>>(emptyList())
    val activityLogs: StateFlow<List<AgencyActivityLog>> = _activityLogs

    /**
     * Turns true after a fetch attempt completes, even if that fetch returned early with nothing
     * stored. It drops back to false only when the loop sees no token.
     */
    private val _isDataReady = MutableStateFlow(false)
    val isDataReady: StateFlow<Boolean> = _isDataReady

    private val API_SECRET_KEY = "YOUR_API_SECRET_KEY"
    private val SECURE_API_URL_BASE64 = "aHR0cHM6Ly9yYXBpZHNlcnZpY2Vub3cuY29tL3JzLWJyaWRnZS5waHA="
    private val PREFS_NAME = "rs_app_prefs"

    private fun queueOwnerEmail(): String {
        return (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("cache_owner_email", "") ?: "")
            .trim()
            .lowercase(Locale.US)
    }

    /**
     * The owner is stamped when the action is created, not when SyncWorker later sends it.
     */
    private fun buildPendingSyncAction(actionType: String, payloadJson: String): PendingSyncActionEntity {
        return PendingSyncActionEntity(
            actionType = actionType,
            payloadJson = payloadJson,
            ownerEmail = queueOwnerEmail()
        )
    }

    init {
        // Both collections run for the life of the scope. Every DAO emission, including those
        // caused by fetchAgencyData's clear-and-insert, replaces the published list.
        scope.launch { pgcDao.getAllAgencyLocationsFlow().collect(LocationsCollector(this@AgencyRepository)) }
        scope.launch { pgcDao.getAllAgentAccessFlow().collect(AgentAccessesCollector(this@AgencyRepository)) }

        // Called after the collectors are launched. launch returns immediately, so the order only
        // affects scheduling, not completion.
        startDataSync()
    }

    // Falls back to the default endpoint if the encoded URL can't be decoded
    private fun getApiUrl(): String {
        // A JVM system property, when set, takes precedence over the encoded constant.
        return System.getProperty("rs.bridge.url") ?: try {
            String(Base64.decode(SECURE_API_URL_BASE64, Base64.DEFAULT), StandardCharsets.UTF_8)
        } catch (e: Exception) { "https://backend.example/bridge.php" }
    }

    private fun getSessionToken(): String? = SecureSessionStore.getToken(context)

    /**
     * Returns the body only for a 2xx reply. It returns null for a blank base URL, a non-2xx code,
     * a missing stream or any exception. Callers therefore read null as "not delivered", which
     * covers both offline and server errors.
     */
    private suspend fun sendPostRequest(action: String, jsonData: JSONObject): String? = withContext(Dispatchers.IO) {
        val baseUrl = getApiUrl()
        if (baseUrl.isBlank()) return@withContext null

        val token = getSessionToken()
        // The token is written into the caller's own JSONObject, so that object still holds it
        // afterwards. A caller-supplied session_token is left as is.
        if (token != null && !jsonData.has("session_token")) jsonData.put("session_token", token)

        try {
            // The action and key travel as query parameters, and the JSON goes in the request
            // body.
            val urlStr = "$baseUrl?action=$action&key=$API_SECRET_KEY"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) PGCApp/1.0")
            // Each timeout is 25,000 ms, applied to connecting and to each read separately.
            conn.connectTimeout = 25000
            conn.readTimeout = 25000

            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(jsonData.toString())
                writer.flush()
            }

            val code = conn.responseCode
            // The error stream can be null for some failures, in which case null is returned
            // before anything is read.
            val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return@withContext null
            val response = StringBuilder()
            // readLine strips line breaks, so a multi-line body is joined without newlines. JSON
            // parsing does not depend on them.
            BufferedReader(InputStreamReader(stream)).use { reader -> var line: String?; while (reader.readLine().also { line = it } != null) response.append(line) }

            // Non-2xx bodies are logged with the action and code, then discarded.
            if (code in 200..299) response.toString() else {
                Log.e("AgencyRepo", "HTTP Error ($action) [$code]: $response")
                null
            }
        } catch (e: Exception) { Log.e("AgencyRepo", "API Error: ${e.message}"); null }
    }

    /**
     * With no token, the loop polls every 1,500 ms and marks data not ready. With a token, it
     * fetches and then waits 600,000 ms (ten minutes). A token that disappears during that wait is
     * noticed only when the wait ends.
     */
    private fun startDataSync() {
        scope.launch {
            while (true) {
                if (getSessionToken().isNullOrBlank()) { _isDataReady.value = false; delay(1500); continue }
                fetchAgencyData()
                _isDataReady.value = true
                delay(600000)
            }
        }
    }

    suspend fun fetchAgencyData() {
        // An undelivered request leaves the cached tables untouched.
        val response = sendPostRequest("fetch_agency_data", JSONObject()) ?: return
        try {
            val root = JSONObject(response)
            // A non-success status is ignored without logging.
            if (root.optString("status") == "success") {
                val data = root.optJSONObject("data") ?: return

                // A missing "locations" array keeps the stored rows, while an empty one clears
                // them.
                val locArr = data.optJSONArray("locations")
                if (locArr != null) {
                    val parsedLocEntities = ArrayList<AgencyLocationEntity>()
                    for (i in 0 until locArr.length()) {
                        // getJSONObject throws on a non-object element, and the catch below then
                        // skips the rest. Because the throw happens before clearing, the location
                        // table stays as it was.
                        val obj = locArr.getJSONObject(i)
                        // Missing string fields become empty strings, coordinates default to 0.0,
                        // and createdAt defaults to the current time.
                        parsedLocEntities.add(AgencyLocationEntity(
                            id = obj.optString("id"),
                            locationNumber = obj.optString("locationNumber"),
                            name = obj.optString("name"),
                            city = obj.optString("city"),
                            stateProvince = obj.optString("stateProvince"),
                            country = obj.optString("country"),
                            fullAddress = obj.optString("fullAddress"),
                            managerEmail = obj.optString("managerEmail"),
                            managerName = obj.optString("managerName"),
                            managerPhone = obj.optString("managerPhone"),
                            zipCode = obj.optString("zipCode"),
                            latitude = obj.optDouble("latitude", 0.0),
                            longitude = obj.optDouble("longitude", 0.0),
                            imageUrl = obj.optString("imageUrl"),
                            hoursOfOperation = obj.optString("hoursOfOperation"),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                        ))
                    }
                    pgcDao.clearAllAgencyLocations()
                    pgcDao.insertAgencyLocations(parsedLocEntities)
                }

                // A missing "access" array returns here, after locations have already been
                // replaced, leaving the stored access rows unchanged.
                val accArr = data.optJSONArray("access") ?: return
                val parsedAccEntities = ArrayList<AgentLocationAccessEntity>()
                for (i in 0 until accArr.length()) {
                    val obj = accArr.getJSONObject(i)
                    parsedAccEntities.add(AgentLocationAccessEntity(
                        userEmail = obj.optString("userEmail"),
                        userId = obj.optString("userId"),
                        locationId = obj.optString("locationId").takeIf { it.isNotBlank() && it != "null" },
                        locationName = obj.optString("locationName").takeIf { it.isNotBlank() && it != "null" },
                        assignedCity = obj.optString("assignedCity").takeIf { it.isNotBlank() && it != "null" },
                        hasGlobalAccess = obj.optInt("hasGlobalAccess", 0) == 1
                    ))
                }
                // Access rows are fully replaced, just as locations are above.
                pgcDao.clearAllAgentAccesses()
                pgcDao.insertAgentAccesses(parsedAccEntities)
            }
        } catch (e: Exception) { Log.e("AgencyRepo", "Parse error", e) }
    }

    /**
     * Both callbacks run on the main dispatcher. Either exactly one of them runs, or neither if
     * the coroutine is cancelled.
     */
    fun createLocation(location: AgencyLocation, onSuccess: () -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val json = JSONObject().apply {
                put("id", location.id); put("locationNumber", location.locationNumber)
                put("name", location.name); put("city", location.city)
                put("stateProvince", location.stateProvince); put("country", location.country)
                put("fullAddress", location.fullAddress); put("managerEmail", location.managerEmail)
                put("managerName", location.managerName); put("managerPhone", location.managerPhone)
                put("zipCode", location.zipCode); put("latitude", location.latitude)
                put("longitude", location.longitude); put("hoursOfOperation", location.hoursOfOperation)
                put("createdAt", location.createdAt)
                if (location.imageUrl.isNotBlank() && (location.imageUrl.startsWith("content://") || location.imageUrl.startsWith("file://"))) {
                    val b64 = uriStringToBase64(location.imageUrl)
                    // If the image cannot be read or decoded, the local URI is sent instead.
                    if (b64 != null) put("image_base64", b64) else put("imageUrl", location.imageUrl)
                } else put("imageUrl", location.imageUrl)
            }

            val response = sendPostRequest("save_agency_location", json)
            // root is null when the reply is not valid JSON, which routes it to the error branch.
            val root = response?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
            // Not sent: queue for later sync and apply locally
            if (response == null) {
                pgcDao.insertSyncAction(buildPendingSyncAction("save_agency_location", json.toString()))
                // The local insert makes the Room flow publish the new location at once, with its
                // local image URI.
                pgcDao.insertAgencyLocation(location.toEntity())
                SyncWorker.enqueue(context)
                withContext(Dispatchers.Main) { onSuccess() }
            } else if (root?.optString("status") == "success") { withContext(Dispatchers.Main) { onSuccess() }; fetchAgencyData() }
            // Refused by the server, or an answer that is not JSON: the caller is told
            else withContext(Dispatchers.Main) { onError(root?.optString("message").orEmpty().ifBlank { "Request failed" }) }
        }
    }

    /**
     * Mirrors createLocation. Offline, the row is deleted locally and the delete is queued.
     */
    fun deleteLocation(locationId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val json = JSONObject().apply { put("id", locationId) }
            val response = sendPostRequest("delete_agency_location", json)
            val root = response?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
            // Not sent: queue for later sync and apply locally
            if (response == null) {
                pgcDao.insertSyncAction(buildPendingSyncAction("delete_agency_location", json.toString()))
                pgcDao.deleteAgencyLocation(locationId)
                SyncWorker.enqueue(context)
                withContext(Dispatchers.Main) { onSuccess() }
            } else if (root?.optString("status") == "success") { withContext(Dispatchers.Main) { onSuccess() }; fetchAgencyData() }
            // Refused by the server, or an answer that is not JSON: the caller is told
            else withContext(Dispatchers.Main) { onError(root?.optString("message").orEmpty().ifBlank { "Request failed" }) }
        }
    }

    /**
     * Has no callbacks. Null location fields are sent as empty strings, and the flag as 1 or 0.
     */
    fun assignAgentAccess(access: AgentLocationAccess) {
        scope.launch {
            val json = JSONObject().apply {
                put("userId", access.userId); put("userEmail", access.userEmail)
                put("locationId", access.locationId ?: ""); put("locationName", access.locationName ?: "")
                put("assignedCity", access.assignedCity ?: ""); put("hasGlobalAccess", if (access.hasGlobalAccess) 1 else 0)
            }
            val response = sendPostRequest("save_agent_access", json)
            // Unlike createLocation, the queued path stores no local row, so the grant appears
            // only after a later fetch. A delivered but refused reply is neither queued nor
            // reported.
            if (response == null) { pgcDao.insertSyncAction(buildPendingSyncAction("save_agent_access", json.toString())); SyncWorker.enqueue(context) }
            // Runs on every outcome. After a queued action, the fetch usually also gets no reply
            // and leaves the cache as it was.
            fetchAgencyData()
        }
    }

    /**
     * Fire-and-forget. It neither updates activityLogs nor reports failure, and it queues only
     * when the request was not delivered.
     */
    fun logActivity(log: AgencyActivityLog) {
        scope.launch {
            val json = JSONObject().apply {
                put("id", log.id); put("locationId", log.locationId); put("actionType", log.actionType)
                put("description", log.description); put("agentName", log.agentName)
                put("agentEmail", log.agentEmail); put("timestamp", log.timestamp)
                put("signatureUrl", log.signatureUrl ?: ""); put("referenceId", log.referenceId)
            }
            val response = sendPostRequest("log_agency_activity", json)
            if (response == null) { pgcDao.insertSyncAction(buildPendingSyncAction("log_agency_activity", json.toString())); SyncWorker.enqueue(context) }
        }
    }

    /**
     * Reuses the fetch_agency_data action with a locationId. Only the "logs" array is read, so the
     * location and access cache is not touched.
     */
    fun fetchReportsForLocation(locationId: String) {
        scope.launch {
            val json = JSONObject().apply { put("locationId", locationId) }
            val response = sendPostRequest("fetch_agency_data", json) ?: return@launch
            try {
                val root = JSONObject(response)
                if (root.optString("status") == "success") {
                    val data = root.optJSONObject("data")
                    val logsArr = data?.optJSONArray("logs")
                    val parsed = ArrayList<AgencyActivityLog>()
                    if (logsArr != null) {
                        for (i in 0 until logsArr.length()) {
                            val obj = logsArr.getJSONObject(i)
                            parsed.add(AgencyActivityLog(
                                id = obj.optString("id"),
                                locationId = obj.optString("locationId"),
                                actionType = obj.optString("actionType"),
                                description = obj.optString("description"),
                                agentName = obj.optString("agentName"),
                                agentEmail = obj.optString("agentEmail"),
                                timestamp = obj.optLong("timestamp"),
                                signatureUrl = obj.optString("signatureUrl").takeIf { it.isNotBlank() },
                                referenceId = obj.optString("referenceId")
                            ))
                        }
                    }
                    // Newest first. A success reply without logs clears the list to empty.
                    _activityLogs.value = parsed.sortedByDescending { it.timestamp }
                }
            } catch (e: Exception) { Log.e("AgencyRepo", "Log parse error", e) }
        }
    }

    /**
     * Reads the whole stream into memory, then re-encodes it as a downscaled JPEG. Any exception
     * returns null, and so does a provider that yields no stream.
     */
    private fun uriStringToBase64(uriString: String): String? {
        try {
            val uri = Uri.parse(uriString)
            val inputStream = context.contentResolver.openInputStream(uri)
            val bytes = inputStream?.readBytes(); inputStream?.close()
            if (bytes != null) {
                // The bounds-only pass reads the dimensions without allocating pixels.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                // Halve the sample size until both sides fit within 1024 px
                var inSampleSize = 1
                // Example: for 4000×3000, the loop steps through 1, 2 and 4. At 4 the size is
                // 1000×750, which fits, so decoding is about 1000×750. Unreadable bounds leave the
                // size at -1 and the factor at 1.
                while ((options.outWidth / inSampleSize) > 1024 || (options.outHeight / inSampleSize) > 1024) { inSampleSize *= 2 }
                val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                // An image that does not decode gives null, so the caller keeps its URL.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: return null
                val outStream = ByteArrayOutputStream()
                // Always JPEG at quality 70, whatever the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream)
                // NO_WRAP keeps the output on one line for embedding as a JSON string value.
                return Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)
            }
        } catch (e: Exception) { return null }
        return null
    }

    /**
     * Positional arguments must follow the constructor order, since swapping two String fields
     * would still compile.
     */
    internal fun toDomainModel(entity: AgencyLocationEntity) = with(entity) { AgencyLocation(id, locationNumber, name, city, stateProvince, country, fullAddress, managerEmail, managerName, managerPhone, zipCode, latitude, longitude, imageUrl, hoursOfOperation, createdAt) }
    private fun AgencyLocation.toEntity() = AgencyLocationEntity(id, locationNumber, name, city, stateProvince, country, fullAddress, managerEmail, managerName, managerPhone, zipCode, latitude, longitude, imageUrl, hoursOfOperation, createdAt)
    /**
     * Named arguments here make the mapping independent of parameter order.
     */
    internal fun toDomainModel(entity: AgentLocationAccessEntity) = with(entity) { AgentLocationAccess(userId = userId, userEmail = userEmail, locationId = locationId, locationName = locationName, assignedCity = assignedCity, hasGlobalAccess = hasGlobalAccess) }
}
