package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.AppNotification
import com.melnovo.rs.NotificationType
import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserRole
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class ShippingRepository(val context: Context) {

    private val repositoryScope = CoroutineScope(Dispatchers.IO)
    private val PREFS_NAME = "shipping_prefs"
    private val KEY_PENDING_REGISTRATION_TOKEN = "pending_registration_token_cache"
    private val KEY_PENDING_APPROVAL_MESSAGE = "pending_approval_message_cache"

    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())

    private val _pendingRegistrationState = MutableStateFlow(false)

    private val _pendingApprovalMessage = MutableStateFlow("")

    private val _isDataReady = MutableStateFlow(false)

    fun notifyRole(
        role: UserRole,
        title: String,
        message: String,
        type: NotificationType,
        relatedId: String
    ) {
        // Runs on the IO scope and returns at once, so callers get no result or failure signal
        // from the sends.
        repositoryScope.launch {
            // The cached employee list is fetched only when empty, and each employee with the
            // given role gets a separate notification with its own random id.
            if (_employees.value.isEmpty()) fetchAllEmployees()
            val targets = _employees.value.filter { it.role == role }
            targets.forEach { worker ->
                sendNotification(
                    AppNotification(
                        id = UUID.randomUUID().toString(),
                        userEmail = worker.email,
                        title = title,
                        message = message,
                        type = type,
                        relatedId = relatedId
                    )
                )
            }
        }
    }

    suspend fun register(
        firstName: String?,
        middleName: String?,
        lastName: String?,
        email: String?,
        pass: String?,
        badgeNumber: String?,
        imageBase64: String?,
        preferredLanguage: String? = "en"
    ): AuthResult {
        // Cleared at the start and set back to true on every return path below, including network
        // and parsing failures.
        _isDataReady.value = false
        val json = JSONObject().apply {
            put("first_name", firstName)
            put("middle_name", middleName)
            put("last_name", lastName)
            put("email", email)
            put("password", pass)
            put("badge_number", badgeNumber)
            put("preferred_language", preferredLanguage)
            // The image key is added only when present, and put with a null value also leaves the
            // other keys out.
            if (imageBase64 != null) put("profile_picture_base64", imageBase64)
        }

        val response = sendPostRequest("register", json)

        if (response != null) {
            try {
                val jsonResponse = JSONObject(response)
                if (jsonResponse.optString("status") == "success") {
                    val userObj = jsonResponse.getJSONObject("user")
                    val registrationToken = userObj.optString("registration_token")
                    // optString gives an empty string when the key is absent, so a missing token
                    // is caught here.
                    if (registrationToken.isBlank()) {
                        _isDataReady.value = true
                        return AuthResult.Error("Server did not return a registration token")
                    }

                    val pendingMessage = jsonResponse.optString(
                        "message",
                        "Account created successfully. An administrator will review your request."
                    )
                    // The token and message are saved before the session is cleared, so the
                    // pending state survives with no logged-in session.
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_PENDING_REGISTRATION_TOKEN, registrationToken)
                        .putString(KEY_PENDING_APPROVAL_MESSAGE, pendingMessage)
                        .apply()
                    SecureSessionStore.clearToken(context)
                    setLoggedIn(context, false)
                    UserSessionControl.setSessionToken("")
                    parseAndSetUserProfile(userObj)
                    _pendingRegistrationState.value = true
                    _pendingApprovalMessage.value = pendingMessage
                    _isDataReady.value = true
                    return AuthResult.Success
                } else {
                    _isDataReady.value = true
                    return AuthResult.Error(jsonResponse.optString("message", "Registration failed"))
                }
            } catch (e: Exception) {
                _isDataReady.value = true
                return AuthResult.Error("Parsing error: ${e.message}")
            }
        } else {
            _isDataReady.value = true
            return AuthResult.Error("Network error")
        }
    }

}
