/*
 * Calls the bridge endpoint for account administration. Each call posts a JSON body, with the
 * current session token added, to a URL that carries the action and the key in its query string.
 * postUserAction does the HTTP work on the IO dispatcher and turns any failure into an answer
 * shaped like an error. adminAction reduces an answer to an UpdateResult. fetchAllDbUsers maps the
 * users array to UserSession objects and throws unless the status is success.
 */
package com.melnovo.rs.user

import com.melnovo.rs.UserSession
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The user-management calls post to the bridge themselves, with the session token ShippingRepository
// hands to UserSessionControl; the admin actions answer {isSuccess, message}.
private const val API_URL = "https://backend.example/rs-bridge.php"
private const val API_KEY = "YOUR_API_KEY"

/** Posts one action; a failed connection reads as an error answer. Returns the answer and the URL used. */
private suspend fun postUserAction(action: String, body: JSONObject): Pair<JSONObject, String> = withContext(Dispatchers.IO) {
    // When the system property rs.bridge.url is set, its value replaces the built-in URL.
    val url = "${System.getProperty("rs.bridge.url") ?: API_URL}?action=$action&key=$API_KEY"
    val answer = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // put adds session_token to the caller's own JSONObject before it is serialized. Kotlin's
        // toByteArray encodes UTF-8, which matches the declared charset.
        conn.outputStream.use { it.write(body.put("session_token", UserSessionControl.sessionToken).toString().toByteArray()) }
        // Replies outside 200 to 299 are read from errorStream, so an error answer the server
        // sends in JSON still reaches the caller. A null errorStream becomes an empty body.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // An empty body parses as {}, and its missing status later reads as failure. A body that
        // is not JSON throws and is caught below.
        JSONObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" })
    } catch (e: Exception) {
        // Connection failures, 30-second timeouts and malformed replies all end here as an answer
        // whose status is error.
        JSONObject().put("status", "error").put("message", e.message ?: "Connection failed")
    }
    answer to url
}

private suspend fun adminAction(action: String, body: JSONObject): UpdateResult {
    // Only the answer is destructured, and the URL is ignored.
    val (answer) = postUserAction(action, body)
    val ok = answer.optString("status") == "success"
    // When the message is blank, OK or Request failed stands in, so callers always get text to
    // show.
    return UpdateResult(ok, answer.optString("message").ifBlank { if (ok) "OK" else "Request failed" })
}

/** Every account in the database; throws when the bridge cannot be reached or refuses, so callers keep their list. */
suspend fun fetchAllDbUsers(): FetchResult {
    val (answer, url) = postUserAction("get_all_users", JSONObject().put("role_filter", "ALL"))
    // The default text applies only when message is absent. This check also catches the error
    // answer that postUserAction builds for connection failures.
    if (answer.optString("status") != "success") throw IOException(answer.optString("message", "Unable to load users"))
    val users = answer.optJSONArray("users") ?: JSONArray()
    // A missing users array gives an empty list. Missing fields fall back as follows: role to
    // USER, status to APPROVED, salary to 0.0. is_online and is_suspended count as true only when
    // they equal 1.
    return FetchResult(List(users.length()) { i ->
        users.getJSONObject(i).let { o ->
            UserSession(
                id = o.optString("id"),
                email = o.optString("email"),
                firstName = o.optString("first_name"),
                middleName = o.optString("middle_name"),
                lastName = o.optString("last_name"),
                role = o.optString("role", "USER"),
                profilePictureUrl = o.optString("profile_picture_url"),
                status = o.optString("status", "APPROVED"),
                salary = o.optDouble("salary", 0.0),
                isOnline = o.optInt("is_online") == 1,
                isSuspended = o.optInt("is_suspended") == 1
            )
        }
    }, url, answer.optString("message").ifBlank { null })
}

/**
 * The input fields are sent as given, with no checks here, and the bridge's status and message
 * decide the result.
 */
suspend fun adminCreateUser(input: AdminNewUserInput): UpdateResult = adminAction(
    "admin_create_user",
    JSONObject().put("first_name", input.firstName).put("middle_name", input.middleName).put("last_name", input.lastName)
        .put("email", input.email).put("password", input.password).put("role", input.role).put("salary", input.salary)
        .put("status", input.status).put("badge_number", input.badgeNumber)
)

/** A blank TOTP secret leaves the stored one as it is. */
suspend fun adminUpdateUser(
    targetEmail: String,
    firstName: String,
    middleName: String,
    lastName: String,
    role: String,
    totpSecretBase32: String,
    salary: Double,
    registrationStatus: String
): UpdateResult = adminAction(
    "admin_update_user",
    JSONObject().put("target_email", targetEmail).put("first_name", firstName).put("middle_name", middleName)
        .put("last_name", lastName).put("role", role).put("salary", salary).put("registration_status", registrationStatus)
        .apply { if (totpSecretBase32.isNotBlank()) put("totp_secret", totpSecretBase32) }
)

/**
 * Both the id and the email of the account are sent.
 */
suspend fun adminDeleteUser(userId: String, email: String): UpdateResult =
    adminAction("admin_delete_user", JSONObject().put("user_id", userId).put("email", email))

/**
 * The flag is sent as 1 or 0, the same encoding fetchAllDbUsers reads back from is_suspended.
 */
suspend fun adminSetSuspended(user: UserSession, suspended: Boolean): UpdateResult = adminAction(
    "admin_set_suspended",
    JSONObject().put("user_id", user.id).put("email", user.email).put("is_suspended", if (suspended) 1 else 0)
)
