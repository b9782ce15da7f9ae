package com.melnovo.rs.shipments

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.melnovo.rs.UserProfile
import com.melnovo.rs.operations.payroll.PayrollPayment
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShippingRepository(internal val context: Context) {

    // --- CONFIGURATION ---
    private val API_SECRET_KEY = "YOUR_API_SECRET_KEY"

    // API URL (Base64 encoded)
    private val SECURE_API_URL_BASE64 = "aHR0cHM6Ly9yYXBpZHNlcnZpY2Vub3cuY29tL3JzLWJyaWRnZS5waHA="

    private val PREFS_NAME = "rs_prefs"
    private val KEY_PENDING_REGISTRATION_TOKEN = "pending_registration_token"
    private val KEY_PENDING_APPROVAL_MESSAGE = "pending_approval_message"
    private val KEY_CACHED_PROFILE = "cached_profile_json"

    private val _payrollPayments = MutableStateFlow<List<PayrollPayment>>(emptyList())

    private val _userProfile = MutableStateFlow(UserProfile("", "", "", "", "", "", "", "", "", ""))
    private val _pendingRegistrationState = MutableStateFlow(false)
    private val _pendingApprovalMessage = MutableStateFlow("")
    private val _isDataReady = MutableStateFlow(false)

    /**
     * Returns true only when the server answers with a 2xx status; any exception, including a
     * failed image encode, gives false.
     */
    suspend fun recordPayrollPayment(payment: PayrollPayment, signatureBitmap: Bitmap?): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject()
            // The flag goes out as 1 or 0 rather than a JSON boolean.
            json.put("id", payment.id); json.put("employee_id", payment.employeeId); json.put("amount", payment.amount); json.put("is_advance", if (payment.isAdvance) 1 else 0); json.put("recorded_by", payment.recordedBy); json.put("month_year", payment.monthYear)
            if (signatureBitmap != null) {
                // PNG is lossless, so the quality value of 100 has no effect here.
                val outputStream = ByteArrayOutputStream(); signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                // NO_WRAP keeps line breaks out of the encoded string sent inside the JSON field.
                val base64Image = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP); json.put("signature_base64", base64Image)
            }
            // The payment is added to the local list before the request, and it stays there
            // whatever the request returns.
            _payrollPayments.update { it + payment }
            sendPostRequest("save_payroll_payment", json) != null
        } catch (e: Exception) { Log.e("PGC_PAYROLL", "Error saving payroll", e); false }
    }

    suspend fun checkForAppUpdate(currentVersion: String): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // 1. Send the current version.
            val json = JSONObject()
            json.put("current_version", currentVersion)
            json.put("platform", "android")

            val response = sendPostRequest("check_app_update", json)

            // If the server call failed entirely, return null
            if (response == null) return@withContext null

            val root = JSONObject(response)

            // 2. Only a "success" status is accepted
            if (root.optString("status") == "success") {

                val latestVersion = root.optString("latest_version").trim()
                val downloadUrl = root.optString("download_url")

                // 3. Validation: If we didn't get valid data, do nothing (return null)
                if (latestVersion.isBlank() || downloadUrl.isBlank()) {
                    return@withContext null
                }

                // 4. Compare versions
                if (isUpdateNeeded(currentVersion, latestVersion)) {

                    // An absent flag means the update is optional.
                    val isForce = root.optBoolean("force_update", false)

                    // Release notes if available, otherwise a generic fallback
                    val notes = root.optString("release_notes", "A new version is available.")

                    return@withContext AppUpdateInfo(
                        versionName = latestVersion,
                        downloadUrl = downloadUrl,
                        isForceUpdate = isForce,
                        releaseNotes = notes
                    )
                }
            }

            // Up to date or not a success response: no update
            return@withContext null

        } catch (e: Exception) {
            Log.e("PGC_UPDATE", "Update check exception", e)
            return@withContext null
        }
    }

    // --- HELPER: Safe Version Comparison ---
    private fun isUpdateNeeded(current: String, latest: String): Boolean {
        return try {
            val cClean = current.trim()
            val lClean = latest.trim()

            // Identical strings after trimming are never an update.
            if (cClean == lClean) return false

            // Each dot-separated part becomes an integer, and non-numeric parts count as 0, so
            // "1.2b" reads as [1, 0].
            val currentParts = cClean.split(".").map { it.toIntOrNull() ?: 0 }
            val latestParts = lClean.split(".").map { it.toIntOrNull() ?: 0 }

            // The shorter list is padded with zeros: "1.2" and "1.2.0" compare equal, and "1.2"
            // against "1.10" is an update because 10 > 2.
            val length = maxOf(currentParts.size, latestParts.size)
            for (i in 0 until length) {
                val c = if (i < currentParts.size) currentParts[i] else 0
                val l = if (i < latestParts.size) latestParts[i] else 0

                if (l > c) return true
                if (l < c) return false
            }
            false
        } catch (e: Exception) {
            // Plain string inequality is used if the numeric comparison throws.
            latest != current
        }
    }

    /**
     * If decoding fails, the fixed fallback address is used instead.
     */
    private fun getApiUrl(): String = try { String(Base64.decode(SECURE_API_URL_BASE64, Base64.DEFAULT), Charsets.UTF_8) } catch(e: Exception) { "https://api.example/rs-bridge.php" }

    private fun getSessionToken(): String? = SecureSessionStore.getToken(context)

    private fun getPendingRegistrationToken(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_REGISTRATION_TOKEN, null)
    }

    private fun loadPendingApprovalMessage(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_APPROVAL_MESSAGE, "") ?: ""
    }

    fun hasPendingRegistration(): Boolean = !getPendingRegistrationToken().isNullOrBlank()

    fun clearPendingRegistration() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_PENDING_REGISTRATION_TOKEN)
            .remove(KEY_PENDING_APPROVAL_MESSAGE)
            .remove(KEY_CACHED_PROFILE)
            .apply()
        // The observable state is reset to match the emptied preferences, and data is then marked
        // ready even though the profile is blank.
        _pendingRegistrationState.value = false
        _pendingApprovalMessage.value = ""
        _userProfile.value = UserProfile("", "", "", "", "", "", "", "", "", "")
        _isDataReady.value = true
        // The stored session token is removed here, so later requests go out without one.
        SecureSessionStore.clearToken(context)
        setLoggedIn(context, false)
        UserSessionControl.setSessionToken("")
        UserSessionControl.endSession()
        FirebaseAuth.getInstance().signOut()
    }

    // --- CORE NETWORKING ---
    internal suspend fun sendPostRequest(action: String, jsonData: JSONObject): String? = withContext(Dispatchers.IO) {
        val baseUrl = getApiUrl()
        if (baseUrl.isBlank()) { return@withContext null }

        val token = getSessionToken()
        // This adds the token to the caller's object itself, and only when the caller has not set
        // its own "session_token".
        if(token != null && !jsonData.has("session_token")) jsonData.put("session_token", token)

        try {
            val urlStr = "$baseUrl?action=$action&key=$API_SECRET_KEY"
            val url = URL(urlStr)

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.doInput = true

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) PGCApp/1.0")

            // Both timeouts are in milliseconds, so connecting and each read may take up to 30 s.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            val writer = OutputStreamWriter(conn.outputStream)
            writer.write(jsonData.toString())
            writer.flush()
            writer.close()

            val responseCode = conn.responseCode
            // Non-2xx responses are read from the error stream, which may be null.
            val stream: InputStream? = if (responseCode in 200..299) conn.inputStream else conn.errorStream

            if (stream != null) {
                val reader = BufferedReader(InputStreamReader(stream))
                val response = java.lang.StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) response.append(line)
                reader.close()

                // A non-2xx body is only logged, and the caller gets null exactly as for a network
                // failure.
                if (responseCode in 200..299) return@withContext response.toString()
                else { Log.e("PGC_API", "HTTP Error ($action) [$responseCode]: $response"); return@withContext null }
            } else { Log.e("PGC_API", "HTTP Error ($action) [$responseCode]: No response body"); return@withContext null }
        } catch (e: Exception) { Log.e("PGC_API", "Exception ($action): ${e.message}"); return@withContext null }
    }
}
