/*
 * Asks the tracking API about one container with a GET to the configured base address followed by
 * the encoded id, and turns the JSON reply into a GoCometTrackingResponse. No failure escapes the
 * method: a missing address, an error status, an empty or unparseable body, or an exception all
 * end in an unsuccessful response.
 */
package com.melnovo.rs.shipments

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** What the tracking API answers for one container. */
data class GoCometTrackingResponse(
    val success: Boolean,
    val payload: JSONObject?,
    val statusTxt: String?,
    val message: String?
)

/**
 * Client of the outside container-tracking API. Its address is the setting rs.tracking.url; without
 * it every call answers unsuccessfully.
 */
class GoCometApiClient(private val baseUrl: String? = System.getProperty("rs.tracking.url")) {
    fun trackContainer(containerId: String): GoCometTrackingResponse {
        if (baseUrl.isNullOrBlank()) return GoCometTrackingResponse(false, null, null, "Tracking API address not set")
        return try {
            // URL-encoding keeps characters such as '/' or spaces in the id from changing the
            // path.
            val conn = URL("$baseUrl/${java.net.URLEncoder.encode(containerId, "UTF-8")}").openConnection() as HttpURLConnection
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            val ok = conn.responseCode in 200..299
            // A non-2xx reply is read from errorStream, so the API's own message can still be
            // reported.
            val body = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = if (body.isNotBlank()) JSONObject(body) else JSONObject()
            // Success needs both a 2xx status and "success": true; missing text fields come back
            // from optString as "" and are turned into null.
            GoCometTrackingResponse(
                success = ok && json.optBoolean("success"),
                payload = json.optJSONObject("payload"),
                statusTxt = json.optString("statusTxt").ifBlank { null },
                message = json.optString("message").ifBlank { null }
            )
        } catch (e: Exception) {
            // This also covers JSON parse errors and 30-second connect or read timeouts.
            GoCometTrackingResponse(false, null, null, e.message)
        }
    }
}
