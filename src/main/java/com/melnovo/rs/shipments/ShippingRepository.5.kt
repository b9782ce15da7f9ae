package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserRole
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShippingRepository(private val context: Context) {
    private val PREFS_NAME = "PGC_LOCAL_CACHE"

    private val KEY_PENDING_REGISTRATION_TOKEN = "PENDING_REGISTRATION_TOKEN"
    private val KEY_PENDING_APPROVAL_MESSAGE = "PENDING_APPROVAL_MESSAGE"

    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())

    private val _pendingRegistrationState = MutableStateFlow(false)

    private val _pendingApprovalMessage = MutableStateFlow("")

    private val _isDataReady = MutableStateFlow(false)

    suspend fun login(email: String, pass: String): AuthResult {
        // Cleared for the duration of the login; every error and pending return below sets it back
        // to true first, while the approved path returns without setting it here.
        _isDataReady.value = false
        val json = JSONObject().apply { put("email", email); put("password", pass) }
        val response = sendPostRequest("login", json) ?: run { _isDataReady.value = true; return AuthResult.Error("Network error") }
        try {
            val root = JSONObject(response)
            if (root.optString("status") == "success") {
                val userObj = root.getJSONObject("user")
                // A missing status field counts as APPROVED, and uppercasing makes the check
                // case-insensitive, so "pending" is treated like "PENDING".
                val accountStatus = userObj.optString("status", "APPROVED").uppercase()

                // PENDING and REJECTED logins do not receive or store an app
                // session token; only the registration status token is kept.
                if (accountStatus == "PENDING" || accountStatus == "REJECTED") {
                    val pendingToken = userObj.optString("registration_token")
                    // A blank token returns an error before anything is written to preferences or
                    // any session is cleared.
                    if (pendingToken.isBlank()) {
                        _isDataReady.value = true
                        return AuthResult.Error("Server did not return the registration status token")
                    }

                    // A server-supplied message takes precedence; the fallback text depends on
                    // whether the status is REJECTED or PENDING.
                    val pendingMessage = root.optString(
                        "message",
                        if (accountStatus == "REJECTED") {
                            "Your registration request was rejected by an administrator."
                        } else {
                            "Your account is waiting for administrator approval."
                        }
                    )
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    prefs.edit()
                        .putString(KEY_PENDING_REGISTRATION_TOKEN, pendingToken)
                        .putString(KEY_PENDING_APPROVAL_MESSAGE, pendingMessage)
                        .apply()

                    // Enforce that no regular user/API session exists.
                    SecureSessionStore.clearToken(context)
                    setLoggedIn(context, false)
                    UserSessionControl.setSessionToken("")
                    UserSessionControl.endSession()
                    FirebaseAuth.getInstance().signOut()

                    // The profile is still loaded for pending and rejected users, so the UI can
                    // show who is waiting.
                    parseAndSetUserProfile(userObj, true)
                    _pendingRegistrationState.value = true
                    _pendingApprovalMessage.value = pendingMessage
                    _isDataReady.value = true
                    return AuthResult.Success
                }
                
                val token = userObj.optString("session_token")
                if (token.isBlank()) {
                    _isDataReady.value = true
                    return AuthResult.Error("Login succeeded, but the server did not return a session token")
                }
                
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prepareAccountCache(userObj.optString("email").trim())
                // If secure storage fails, login aborts before the logged-in flag is set or the
                // stale pending token is removed.
                if (!SecureSessionStore.setToken(context, token)) {
                    _isDataReady.value = true
                    return AuthResult.Error("Unable to securely store the login session on this device")
                }

                // A successfully approved account must never retain an active
                // temporary registration-status token from a previous attempt.
                prefs.edit()
                    .remove(KEY_PENDING_REGISTRATION_TOKEN)
                    .remove(KEY_PENDING_APPROVAL_MESSAGE)
                    .apply()

                // The flag and session state are updated only after the token has been stored
                // successfully.
                setLoggedIn(context, true)
                _pendingRegistrationState.value = false
                _pendingApprovalMessage.value = ""
                UserSessionControl.setSessionToken(token)
                
                parseAndSetUserProfile(userObj, true)
                performStartupFetch()
                return AuthResult.Success
            } else {
                _isDataReady.value = true
                return AuthResult.Error(root.optString("message", "Login failed"))
            }
        } catch (e: Exception) { _isDataReady.value = true; return AuthResult.Error("Parsing error: ${e.message}") }
    }
    suspend fun fetchAllEmployees() = withContext(Dispatchers.IO) {
        val json = JSONObject().apply { put("role_filter", "ALL") }
        val response = sendPostRequest("get_all_users", json)
        if (response != null) {
            try {
                val root = JSONObject(response)
                if (root.optString("status") == "success") {
                    val usersArray = root.optJSONArray("users")
                    val list = mutableListOf<UserAccount>()
                    usersArray?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val roleStr = obj.optString("role", "USER").uppercase()
                            // An unknown or misspelled role falls back to USER, which the filter
                            // below then excludes.
                            val role = try { UserRole.valueOf(roleStr) } catch (e: Exception) { UserRole.USER }
                            val accountStatus = obj.optString("status", "APPROVED").uppercase()
                            // With no id, the email is used as the identifier, so the email must
                            // be unique.
                            val userId = obj.optString("id").ifBlank { obj.optString("email") }

                            // Only approved ADMIN, MANAGER and AGENT accounts are listed; USER
                            // accounts and pending or rejected staff are dropped.
                            if (accountStatus == "APPROVED" &&
                                (role == UserRole.ADMIN || role == UserRole.MANAGER || role == UserRole.AGENT)
                            ) {
                                list.add(UserAccount(
                                    userId = userId,
                                    email = obj.optString("email"),
                                    firstName = obj.optString("first_name"),
                                    lastName = obj.optString("last_name"),
                                    role = role,
                                    badgeNumber = obj.optString("badge_number"),
                                    profilePictureUrl = obj.optString("profile_picture_url"),
                                    isOnline = obj.optInt("is_online", 0) == 1,
                                    status = obj.optString("status", "APPROVED"),
                                    salary = obj.optDouble("salary", 0.0)
                                ))
                            }
                        }
                    }
                    // This replaces the whole list. A missing users array yields an empty list,
                    // while a network failure, a non-success status or a parse error keeps the
                    // previous list.
                    _employees.value = list
                }
            } catch (e: Exception) { Log.e("PGC_DEBUG", "Error parsing employees", e) }
        }
    }

}
