/*
 * Sends the signed-in account's queued local actions to a remote bridge endpoint as a WorkManager
 * background job. enqueue schedules one uniquely named job that waits for a network connection.
 * doWork reads the session token and queue owner, loads that owner's pending rows and passes each
 * row to sendSyncRequest. sendSyncRequest reduces the HTTP reply to one SyncOutcome, and doWork
 * turns that outcome into deleting the row, marking it failed, or ending the run with retry or
 * failure. Both methods compare WorkManager's runAttemptCount with MAX_AUTOMATIC_RETRIES.
 */
package com.melnovo.rs.localdb

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.melnovo.rs.security.SecureSessionStore
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * All work runs inside doWork's Dispatchers.IO context, so the blocking HttpURLConnection calls
 * stay off the main thread.
 */
class SyncWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Sent as the key query parameter on every request URL built in sendSyncRequest.
     */
    private val API_SECRET_KEY = "YOUR_API_SECRET_KEY"

    /**
     * getApiUrl decodes this only when no rs.bridge.url system property is set.
     */
    private val SECURE_API_URL_BASE64 =
        "aHR0cHM6Ly9yYXBpZHNlcnZpY2Vub3cuY29tL3JzLWJyaWRnZS5waHA="

    private val PREFS_NAME = "rs_app_prefs"

    /**
     * Preference key for the owner email that decides which queued rows this worker may send.
     */
    private val KEY_CACHE_OWNER_EMAIL = "cache_owner_email"

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val database = AppDatabase.getDatabase(appContext)
            val pgcDao = database.pgcDao()

            val sessionToken = getSessionToken()
            // A missing token or owner returns failure rather than retry, so WorkManager does not
            // reschedule the job for these cases.
            if (sessionToken.isNullOrBlank()) {
                Log.w(TAG, "Sync skipped because there is no authenticated session.")
                return@withContext Result.failure()
            }

            val queueOwnerEmail = getQueueOwnerEmail()
            if (queueOwnerEmail.isBlank()) {
                Log.w(TAG, "Sync skipped because the active account owner is unknown.")
                return@withContext Result.failure()
            }

            // Synchronize only the records that belong to the active account.
            val queuedActions = pgcDao.getPendingActionsForOwner(queueOwnerEmail)
            // An empty queue succeeds before any URL decoding or network access.
            if (queuedActions.isEmpty()) {
                return@withContext Result.success()
            }

            val apiUrl = getApiUrl()

            // Rows are handled in list order, and an early return leaves later rows untouched. For
            // example, if the third of five rows gets AUTH_REQUIRED, rows one and two are already
            // handled and rows three to five stay queued.
            for (queuedAction in queuedActions) {
                // The stored owner is lowercased, but the row's email may not be, so the
                // comparison ignores case. A mismatched row is skipped and left in the queue
                // unchanged.
                if (!queuedAction.ownerEmail.equals(queueOwnerEmail, ignoreCase = true)) {
                    Log.e(TAG, "Refusing to sync an action owned by another account.")
                    continue
                }

                when (sendSyncRequest(apiUrl, sessionToken, queuedAction)) {
                    SyncOutcome.SUCCESS -> {
                        // Success is the only time local data may be removed.
                        pgcDao.deleteSyncAction(queuedAction.localId)
                    }

                    SyncOutcome.PERMANENT_FAILURE -> {
                        // Keep the row and mark this individual action as failed.
                        pgcDao.markSyncActionFailed(queuedAction.localId)
                    }

                    SyncOutcome.AUTH_REQUIRED -> {
                        // Preserve every remaining queued record.
                        Log.w(TAG, "Sync stopped because the session is unauthorized/expired.")
                        return@withContext Result.failure()
                    }

                    SyncOutcome.RETRY_LATER -> {
                        // runAttemptCount starts at 0. With a cap of 5, attempts 0 to 4 ask for a
                        // retry and attempt 5 fails the job.
                        if (runAttemptCount < MAX_AUTOMATIC_RETRIES) {
                            return@withContext Result.retry()
                        }
                        Log.e(TAG, "Automatic retry limit reached.")
                        return@withContext Result.failure()
                    }
                }
            }

            Result.success()
        } catch (exception: Exception) {
            // sendSyncRequest catches its own exceptions, so anything caught here comes from other
            // steps, such as database access. The same retry cap applies.
            Log.e(TAG, "SyncWorker failed", exception)
            if (runAttemptCount < MAX_AUTOMATIC_RETRIES) Result.retry() else Result.failure()
        }
    }

    /**
     * Posts the queued payload with the session token added, then classifies the reply. The
     * finally block disconnects the connection on every path.
     */
    private fun sendSyncRequest(
        apiUrl: String,
        authToken: String,
        queuedAction: PendingSyncActionEntity
    ): SyncOutcome {
        var conn: HttpURLConnection? = null

        return try {
            val url = URL("$apiUrl?action=${queuedAction.actionType}&key=$API_SECRET_KEY")
            conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                // A connect or read that takes longer than 15 seconds throws
                // SocketTimeoutException, which maps to RETRY_LATER below.
                connectTimeout = 15000
                readTimeout = 15000
            }

            // A stored payload that cannot be parsed can never succeed, so the row is marked
            // failed without any body being written.
            val payloadJson = try {
                JSONObject(queuedAction.payloadJson)
            } catch (exception: JSONException) {
                Log.e(TAG, "Invalid queued JSON for ${queuedAction.actionType}", exception)
                return SyncOutcome.PERMANENT_FAILURE
            }

            // Adds the token to the body, replacing any session_token key already present in the
            // payload.
            payloadJson.put("session_token", authToken)

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payloadJson.toString())
                writer.flush()
            }

            // The branches below are checked in order. For example, 401 and 403 require auth, 408,
            // 429 and 503 are retried, 404 fails only this row, and a 2xx reply goes on to the
            // content checks.
            val responseCode = conn.responseCode
            // A missing Content-Type becomes an empty string, so the JSON test depends on the body
            // alone.
            val contentType = conn.contentType.orEmpty().lowercase(Locale.ROOT)
            val responseText = readResponseBody(conn, responseCode)

            when {
                responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        responseCode == HttpURLConnection.HTTP_FORBIDDEN ->
                    SyncOutcome.AUTH_REQUIRED

                responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                        responseCode == 429 ||
                        responseCode in 500..599 ->
                    SyncOutcome.RETRY_LATER

                responseCode !in 200..299 -> {
                    // Other non-2xx responses fail only this action.
                    Log.e(
                        TAG,
                        "Permanent HTTP $responseCode for ${queuedAction.actionType}: " +
                                responseText.take(300)
                    )
                    SyncOutcome.PERMANENT_FAILURE
                }

                // A 2xx response that is not JSON is retried while attempts remain.
                !contentType.contains("json") && !responseText.trimStart().startsWith("{") -> {
                    Log.e(
                        TAG,
                        "Expected JSON but received '$contentType' for ${queuedAction.actionType}"
                    )
                    // On the last allowed attempt this returns PERMANENT_FAILURE instead. doWork
                    // then marks just this row and moves on, rather than failing the whole run.
                    if (runAttemptCount < MAX_AUTOMATIC_RETRIES) {
                        SyncOutcome.RETRY_LATER
                    } else {
                        SyncOutcome.PERMANENT_FAILURE
                    }
                }

                else -> {
                    val root = try {
                        JSONObject(responseText)
                    } catch (exception: JSONException) {
                        Log.e(
                            TAG,
                            "Server returned malformed JSON for ${queuedAction.actionType}",
                            exception
                        )
                        return if (runAttemptCount < MAX_AUTOMATIC_RETRIES) {
                            SyncOutcome.RETRY_LATER
                        } else {
                            SyncOutcome.PERMANENT_FAILURE
                        }
                    }

                    // A missing status becomes an empty string, so only an explicit "success" in
                    // any letter case counts.
                    val status = root.optString("status").lowercase(Locale.ROOT)
                    if (status == "success") {
                        SyncOutcome.SUCCESS
                    } else {
                        val message = root.optString("message").lowercase(Locale.ROOT)
                        // The message is checked for keyword substrings in lower case. For
                        // example, "Session expired" contains "session" and halts the run as
                        // AUTH_REQUIRED, while "invalid id" fails only this row.
                        val isSessionProblem =
                            message.contains("session") ||
                                    message.contains("unauthor") ||
                                    message.contains("authentication") ||
                                    message.contains("login")

                        if (isSessionProblem) {
                            SyncOutcome.AUTH_REQUIRED
                        } else {
                            Log.e(
                                TAG,
                                "Server rejected ${queuedAction.actionType}: ${root.optString("message")}"
                            )
                            SyncOutcome.PERMANENT_FAILURE
                        }
                    }
                }
            }
        } catch (exception: SocketTimeoutException) {
            Log.w(TAG, "Timeout syncing ${queuedAction.actionType}")
            SyncOutcome.RETRY_LATER
        } catch (exception: IOException) {
            Log.w(TAG, "Network error syncing ${queuedAction.actionType}: ${exception.message}")
            SyncOutcome.RETRY_LATER
        } catch (exception: Exception) {
            Log.e(TAG, "Unexpected sync failure for ${queuedAction.actionType}", exception)
            SyncOutcome.RETRY_LATER
        } finally {
            conn?.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readResponseBody(
        conn: HttpURLConnection,
        responseCode: Int
    ): String {
        // A non-2xx reply's body comes from errorStream, which may be null. A null stream yields
        // an empty string.
        val stream =
            if (responseCode in 200..299) conn.inputStream else conn.errorStream

        // Lines are joined without separators, so line breaks are dropped. This does not affect
        // JSON parsing or the 300-character log excerpt.
        return stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            buildString {
                var line = reader.readLine()
                while (line != null) {
                    append(line)
                    line = reader.readLine()
                }
            }.orEmpty()
        }.orEmpty()
    }

    private fun getApiUrl(): String {
        // A system property overrides the encoded URL. If decoding throws, a fixed fallback URL is
        // used.
        return System.getProperty("rs.bridge.url") ?: try {
            val decodedBytes =
                Base64.decode(SECURE_API_URL_BASE64, Base64.DEFAULT)
            String(decodedBytes, StandardCharsets.UTF_8)
        } catch (exception: Exception) {
            "https://api-host.example/rs-bridge.php"
        }
    }

    private fun getSessionToken(): String? {
        return SecureSessionStore.getToken(appContext)
    }

    /**
     * The value is trimmed and lowercased with Locale.US. A missing key gives an empty string,
     * which makes doWork fail.
     */
    private fun getQueueOwnerEmail(): String {
        return appContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CACHE_OWNER_EMAIL, "")
            .orEmpty()
            .trim()
            .lowercase(Locale.US)
    }

    /**
     * In doWork, SUCCESS deletes the row and PERMANENT_FAILURE marks it and continues.
     * AUTH_REQUIRED and RETRY_LATER end the run.
     */
    private enum class SyncOutcome {
        SUCCESS,
        RETRY_LATER,
        AUTH_REQUIRED,
        PERMANENT_FAILURE
    }

    companion object {
        private const val TAG = "PGC_SYNC"
        private const val UNIQUE_WORK_NAME = "PGCSyncWorker"

        private const val MAX_AUTOMATIC_RETRIES = 5

        /**
         * The job runs only while a network is connected. APPEND_OR_REPLACE chains the new request
         * after any unfinished work under the same name, and replaces a chain that has failed or
         * been cancelled.
         */
        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest
            )
        }

        /**
         * Cancels both pending and running work under the unique name.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }
}
