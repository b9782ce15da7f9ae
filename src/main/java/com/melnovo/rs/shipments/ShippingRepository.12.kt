package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ShippingRepository private constructor(
    val context: Context
) {
    private val PREFS_NAME = "user_profile"
    private val KEY_PENDING_REGISTRATION_TOKEN = "pending_registration_token"
    private val KEY_PENDING_APPROVAL_MESSAGE = "pending_approval_message"
    private val _pendingRegistrationState = MutableStateFlow(false)
    private val _pendingApprovalMessage = MutableStateFlow("")
    private val _isDataReady = MutableStateFlow(false)

    // Asks the server for the status of the stored pending registration, then either stores the
    // approved session or keeps the device in the pending state.
    suspend fun refreshPendingRegistrationStatus(): AuthResult {
        val token = getPendingRegistrationToken()
        // With no stored token, the pending flag is cleared.
        if (token.isNullOrBlank()) {
            _pendingRegistrationState.value = false
            return AuthResult.Error("No pending registration was found on this device.")
        }
        val body = JSONObject().apply { put("registration_token", token) }
        val response = sendPostRequest("check_registration_status", body)
            ?: return AuthResult.Error("Network error. Please check your connection and try again.")
        return try {
            val json = JSONObject(response)
            if (json.optString("status") != "success") {
                return AuthResult.Error(
                    json.optString("message", "Unable to check registration status")
                )
            }
            // A missing "user" object throws, which ends up as the parsing error below.
            val userJson = json.getJSONObject("user")
            // A top-level registration_status wins over user.status, and PENDING is the default
            // when both are absent. Uppercasing makes "approved" match too.
            val registrationStatus = json.optString(
                "registration_status",
                userJson.optString("status", "PENDING")
            ).uppercase()
            val message = json.optString("message", "")
            // The message is saved for every status, then cleared again on approval.
            _pendingApprovalMessage.value = message
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING_APPROVAL_MESSAGE, message)
                .apply()

            when (registrationStatus) {
                "APPROVED" -> {
                    val sessionToken = userJson.optString("session_token")
                    if (sessionToken.isBlank()) {
                        return AuthResult.Error("Approval was confirmed, but no login session was returned.")
                    }
                    val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val approvedEmail = userJson.optString("email").trim()
                    prepareAccountCache(approvedEmail)
                    // The pending token is removed only after the session token is stored, so a
                    // failed store leaves the registration pending and this call can be retried.
                    if (!SecureSessionStore.setToken(context, sessionToken)) {
                        return AuthResult.Error("Unable to securely store the approved login session")
                    }
                    preferences.edit()
                        .remove(KEY_PENDING_REGISTRATION_TOKEN)
                        .remove(KEY_PENDING_APPROVAL_MESSAGE)
                        .apply()
                    UserSessionControl.setSessionToken(sessionToken)
                    setLoggedIn(context, true)
                    parseAndSetUserProfile(userJson)
                    _pendingRegistrationState.value = false
                    _pendingApprovalMessage.value = ""
                    performStartupFetch()
                    AuthResult.Success
                }
                "PENDING", "REJECTED" -> {
                    parseAndSetUserProfile(userJson)
                    setLoggedIn(context, false)
                    UserSessionControl.setSessionToken("")
                    _pendingRegistrationState.value = true
                    // Data is marked ready here because no startup fetch runs while pending.
                    _isDataReady.value = true
                    AuthResult.Success
                }

                else -> AuthResult.Error("Unknown registration status: $registrationStatus")
            }
        } catch (e: Exception) {
            AuthResult.Error("Parsing error: ${e.message}")
        }
    }

    fun refreshSession() {
        checkSession()
    }

}
