package com.melnovo.rs.shipments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.UserProfile
import com.melnovo.rs.user.UserSessionControl
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ShippingRepository(private val context: Context) {

    // --- Centralized Application Coroutine Scope ---
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _settings: MutableStateFlow<CompanySettings>
    val settings: StateFlow<CompanySettings>

    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    private val _pendingRegistrationState = MutableStateFlow(false)
    private val _pendingApprovalMessage = MutableStateFlow("")
    private val _isDataReady = MutableStateFlow(false)

    private val PREFS_NAME: String
    private val KEY_CACHED_PROFILE: String

    // ==========================================
    // SESSION INITIALIZATION & CACHING
    // ==========================================

    private fun checkSession() {
        // A missing or blank token means there is nothing to verify. The user is marked logged out
        // and data is flagged ready at once, since nothing will be fetched.
        val token = getSessionToken()
        if (token.isNullOrBlank()) {
            setLoggedIn(context, false)
            UserSessionControl.setSessionToken("")
            _pendingRegistrationState.value = hasPendingRegistration()
            _isDataReady.value = true
            return
        }
        UserSessionControl.setSessionToken(token)

        // Hide the data-dependent UI until the backend data has been loaded
        _isDataReady.value = false

        // The scope uses a SupervisorJob, so a failure in this check does not cancel other work
        // launched on repositoryScope.
        repositoryScope.launch {
            // Captured before the request so that a token replaced while the check was in flight
            // can be detected afterwards.
            val tokenAtStart = getSessionToken()
            val jsonData = JSONObject()
            val responseStr = sendPostRequest("check_session", jsonData)

            // Verification ladder: Differentiate network outages from authentication errors
            if (responseStr == null) {
                // A null response counts as an outage, not a rejection. The local session is kept
                // and startup data is still fetched.
                Log.w("PGC_AUTH", "Network unreachable during session check. Keeping local session alive.")
                performStartupFetch()
                return@launch
            }

            try {
                val json = JSONObject(responseStr)
                if (json.optString("status") != "success") {
                    // Only log out if the token has not changed while the check was running
                    val currentToken = getSessionToken()
                    // If the token changed during the check, this failure belongs to an older
                    // session and is ignored.
                    if (tokenAtStart == currentToken) {
                        Log.w("PGC_AUTH", "Session expired or invalid, logging out.")
                        logout()
                    }
                    return@launch
                }

                val userObj = json.getJSONObject("user")
                val authenticatedEmail = userObj.optString("email")
                prepareAccountCache(authenticatedEmail)

                parseAndSetUserProfile(userObj, false)
                setLoggedIn(context, true)
                _pendingRegistrationState.value = false
                _pendingApprovalMessage.value = ""

                // This puts the token read at start back into UserSessionControl after parsing,
                // even if the server returned a different one.
                if (tokenAtStart != null) {
                    UserSessionControl.setSessionToken(tokenAtStart)
                }
                performStartupFetch()
            } catch (e: Exception) {
                Log.e("PGC_AUTH", "Failed to parse session check response. Keeping local session alive.", e)
                // An unparseable or incomplete response is handled like an outage: no logout, just
                // a normal startup fetch.
                performStartupFetch()
            }
        }
    }

    private suspend fun parseAndSetUserProfile(userObj: JSONObject, isManualLogin: Boolean = false) {
        val parsedLang = userObj.optString("preferred_language", "")
        val serverImageUrl = userObj.optString("profile_picture_url")
        var finalImagePath = ""

        // If the server sends no picture URL or the download fails, profilePictureUrl stays empty.
        if (serverImageUrl.isNotBlank()) {
            val cachedFile = downloadAndCacheProfileImage(serverImageUrl)
            if (cachedFile != null) {
                finalImagePath = cachedFile.absolutePath
            }
        }

        // org.json returns a JSON null as the literal string "null", so that string is rejected
        // along with blanks.
        val fetchedSessionToken = userObj.optString("session_token", "").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        // The token is taken from the server first, then the stored token, and finally an empty
        // string.
        val resolvedToken = fetchedSessionToken ?: getSessionToken() ?: ""

        val profile = UserProfile(
            badgeNumber = userObj.optString("badge_number", "N/A"),
            id = userObj.optString("id"),
            firstName = userObj.optString("first_name"),
            middleName = userObj.optString("middle_name"),
            lastName = userObj.optString("last_name"),
            function = userObj.optString("role", "Agent"),
            employedSince = userObj.optString("employed_since"),
            accessValidity = userObj.optString("access_validity"),
            profilePictureUrl = finalImagePath,
            email = userObj.optString("email"),
            status = userObj.optString("status", "APPROVED"),
            sessionToken = resolvedToken
        )

        _userProfile.value = profile
        saveCachedProfile(profile)

        val companyName = userObj.optString("company_name", "")
        // Company settings are only replaced when the response names a company. Otherwise the
        // existing settings stay untouched.
        if (companyName.isNotEmpty()) {
            _settings.update { oldSettings ->
                oldSettings.copy(
                    companyName = companyName,
                    companyEmail = userObj.optString("company_email", ""),
                    street = userObj.optString("company_street", userObj.optString("company_address", "")),
                    country = userObj.optString("company_country", ""),
                    registrationNumber = userObj.optString("registration_number", ""),
                    taxNumber = userObj.optString("tax_number", ""),
                    city = userObj.optString("company_city", ""),
                    state = userObj.optString("company_state", ""),
                    zip = userObj.optString("company_zip", ""),
                    phone = userObj.optString("company_phone", "")
                )
            }
            saveSettingsToPrefs(_settings.value)
        }
    }

    /**
     * The id and sessionToken fields are not written to this cache.
     */
    private fun saveCachedProfile(profile: UserProfile) {
        try {
            val json = JSONObject().apply {
                put("badgeNumber", profile.badgeNumber)
                put("firstName", profile.firstName)
                put("middleName", profile.middleName)
                put("lastName", profile.lastName)
                put("function", profile.function)
                put("employedSince", profile.employedSince)
                put("accessValidity", profile.accessValidity)
                put("profilePictureUrl", profile.profilePictureUrl)
                put("status", profile.status)
                put("email", profile.email)
            }

            // apply() writes asynchronously. Errors are only logged, and the caller does not see
            // them.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_CACHED_PROFILE, json.toString()).apply()
        } catch (e: Exception) {
            Log.e("PGC_CACHE", "Failed to save cached profile", e)
        }
    }

    private fun loadCachedProfile(): UserProfile? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing cache entry returns null, and so does malformed JSON (see the catch below).
        val jsonStr = prefs.getString(KEY_CACHED_PROFILE, null) ?: return null

        return try {
            val json = JSONObject(jsonStr)
            UserProfile(
                badgeNumber = json.optString("badgeNumber"),
                firstName = json.optString("firstName"),
                middleName = json.optString("middleName"),
                lastName = json.optString("lastName"),
                function = json.optString("function"),
                employedSince = json.optString("employedSince"),
                accessValidity = json.optString("accessValidity"),
                profilePictureUrl = json.optString("profilePictureUrl"),
                status = json.optString("status", "APPROVED"),
                email = json.optString("email")
            )
        } catch (e: Exception) {
            Log.e("PGC_CACHE", "Failed to load cached profile", e)
            null
        }
    }

    private suspend fun downloadAndCacheProfileImage(urlPath: String): File? = withContext(Dispatchers.IO) {
        try {
            val safeUrl = java.net.URI(urlPath).toURL()
            val connection = safeUrl.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val inputStream = connection.inputStream
            // If the stream cannot be decoded, decodeStream returns null. The compress call then
            // throws, and the catch returns null.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            // Every download overwrites the same cache file. The quality value has no effect for
            // PNG.
            val file = File(context.cacheDir, "profile_picture.png")
            val outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            file
        } catch (e: Exception) {
            Log.e("PGC_CACHE", "Failed to download/cache profile image", e)
            null
        }
    }
}
