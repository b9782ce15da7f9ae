/*
 * Keeps the backend told which FCM token belongs to which signed-in user. syncCurrentToken saves
 * the active email and then fetches the token. onNewToken stores a rotated token and registers it
 * only while an email and a session exist. unregisterCurrentDevice clears the email and posts a
 * removal. Shared preferences hold the last token, the active email and a generated device id.
 * Network calls run on an IO supervisor scope through post, which returns false instead of
 * throwing.
 */
package com.melnovo.rs.notifications

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melnovo.rs.security.SecureSessionStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

object PushTokenRegistrar {
    private const val TAG = "RS_PUSH_TOKEN"
    private const val PREFS = "rs_push_prefs"
    private const val KEY_LAST_TOKEN = "last_fcm_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ACTIVE_USER_EMAIL = "active_user_email"
    private const val API_URL = "https://backend.example/rs-bridge.php"
    private const val API_KEY = "YOUR_API_KEY"
    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun syncCurrentToken(context: Context, userEmail: String) {
        val appContext = context.applicationContext
        // Emails are trimmed and lowercased with Locale.US everywhere, so stored and compared
        // values match; a blank email stops before anything is written.
        val normalizedEmail = userEmail.trim().lowercase(Locale.US)
        if (normalizedEmail.isBlank()) return

        // The email is saved before the asynchronous fetch, so onNewToken can find it even if this
        // fetch fails.
        prefs(appContext)
            .edit()
            .putString(KEY_ACTIVE_USER_EMAIL, normalizedEmail)
            .apply()

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Unable to obtain FCM token", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result.orEmpty().trim()
            if (token.isNotBlank()) {
                registerToken(appContext, token, normalizedEmail)
            }
        }
    }

    fun onNewToken(context: Context, token: String) {
        val appContext = context.applicationContext
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) return

        prefs(appContext).edit().putString(KEY_LAST_TOKEN, cleanToken).apply()
        val activeEmail = activeUserEmail(appContext)
        // Without both an active email and a session, the new token is only stored locally.
        if (activeEmail.isNotBlank() && !SecureSessionStore.getToken(appContext).isNullOrBlank()) {
            registerToken(appContext, cleanToken, activeEmail)
        }
    }

    fun unregisterCurrentDevice(context: Context, sessionToken: String?) {
        val appContext = context.applicationContext
        val prefs = prefs(appContext)
        val token = prefs.getString(KEY_LAST_TOKEN, "").orEmpty().trim()
        // The email is cleared even when no request follows, so after this isForActiveUser matches
        // only blank targets.
        prefs.edit().remove(KEY_ACTIVE_USER_EMAIL).apply()

        val sessionToken = sessionToken.orEmpty().trim()
        if (token.isBlank() || sessionToken.isBlank()) return

        scope.launch {
            post(
                action = "unregister_fcm_token",
                sessionToken = sessionToken,
                payload = JSONObject().put("fcm_token", token)
            )
        }
    }

    fun activeUserEmail(context: Context): String {
        return prefs(context.applicationContext)
            .getString(KEY_ACTIVE_USER_EMAIL, "")
            .orEmpty()
            .trim()
            .lowercase(Locale.US)
    }

    fun isForActiveUser(context: Context, targetEmail: String): Boolean {
        val normalizedTarget = targetEmail.trim().lowercase(Locale.US)
        val activeEmail = activeUserEmail(context)
        return normalizedTarget.isBlank() || (activeEmail.isNotBlank() && activeEmail == normalizedTarget)
    }

    private fun registerToken(context: Context, token: String, userEmail: String) {
        val prefs = prefs(context)
        prefs.edit()
            .putString(KEY_LAST_TOKEN, token)
            .putString(KEY_ACTIVE_USER_EMAIL, userEmail.trim().lowercase(Locale.US))
            .apply()

        // Preferences are written first, so the token and email persist even when no session
        // exists and the request is skipped.
        val sessionToken = SecureSessionStore.getToken(context).orEmpty().trim()
        if (sessionToken.isBlank()) return

        scope.launch {
            val ok = post(
                action = "register_fcm_token",
                sessionToken = sessionToken,
                payload = JSONObject()
                    .put("fcm_token", token)
                    .put("device_id", deviceId(context))
                    .put("platform", "android")
            )
            // Failures are only logged with no retry; a later sync or token rotation registers
            // again.
            if (!ok) {
                Log.w(TAG, "FCM token registration did not succeed")
            }
        }
    }

    private fun deviceId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString(KEY_DEVICE_ID, "").orEmpty()
        if (existing.isNotBlank()) return existing

        // The UUID is created once and persisted, so every registration from this install sends
        // the same device id.
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Returns true only for a 2xx response whose JSON body has status "success".
    private fun post(action: String, sessionToken: String, payload: JSONObject): Boolean {
        return try {
            // The session token is added to the caller's payload object itself and travels in the
            // JSON body.
            payload.put("session_token", sessionToken)
            // When set, the rs.bridge.url system property replaces the default endpoint.
            val url = URL("${System.getProperty("rs.bridge.url") ?: API_URL}?action=$action&key=$API_KEY")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }

            try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }

                val code = conn.responseCode
                // Non-2xx responses are read from errorStream; either stream may be null, which
                // gives an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""

                // An unparseable body counts as failure, e.g. a 200 response carrying HTML returns
                // false.
                code in 200..299 && runCatching {
                    JSONObject(body).optString("status") == "success"
                }.getOrDefault(false)
            } finally {
                // disconnect runs even when writing or reading throws; the outer catch then logs
                // and returns false.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Push token request failed for $action: ${e.message}")
            false
        }
    }
}
