package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.AppNotification
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.UserProfile
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.PendingSyncActionEntity
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.PgcDatabase
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.notifications.PushTokenRegistrar
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ShippingRepository(private val context: Context) {

    private val dao: PgcDao = PgcDatabase.getDatabase(context).pgcDao()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val PREFS_NAME = "pgc_cache"
    private val KEY_PENDING_REGISTRATION_TOKEN = "pending_registration_token"
    private val KEY_PENDING_APPROVAL_MESSAGE = "pending_approval_message"
    private val KEY_CACHED_PROFILE = "cached_user_role"
    private val KEY_CACHE_OWNER_EMAIL = "cache_owner_email"

    private val _rawItems = MutableStateFlow<List<QuoteItem>>(emptyList())
    private val _rawPayments = MutableStateFlow<List<Payment>>(emptyList())
    private val _tasks = MutableStateFlow<List<EmployeeTask>>(emptyList())
    private val _moneyTransfers = MutableStateFlow<List<MoneyTransfer>>(emptyList())
    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    private val _currentSchedule = MutableStateFlow<WorkSchedule?>(null)
    private val _flyers = MutableStateFlow<List<FlyerData>>(emptyList())
    private val _userProfile = MutableStateFlow(UserProfile("","","","","","","","","",""))
    private val _pendingRegistrationState = MutableStateFlow(false)
    private val _pendingApprovalMessage = MutableStateFlow("")
    private val _isDataReady = MutableStateFlow(false)

    /**
     * A failed mkdirs is only logged. The directory is still returned, so later listFiles may
     * return null.
     */
    private val profileImageCacheDir: File = run {
        val file = File(context.cacheDir, "profile_images")
        if (!file.exists()) {
            val success = file.mkdirs()
            if (!success) Log.e("PGC_IMG", "Failed to reset directory, check permissions.")
            Log.d("PGC_IMG", "Directory reset complete: ${file.absolutePath}")
        }
        file
    }

    /**
     * Blank or whitespace-only email returns before prefs are read, so the recorded owner and all
     * cached data stay as they are.
     */
    private suspend fun prepareAccountCache(authenticatedEmail: String) {
        val normalizedEmail = authenticatedEmail.trim().lowercase(Locale.US)
        if (normalizedEmail.isBlank()) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val previousCacheOwner = prefs.getString(KEY_CACHE_OWNER_EMAIL, null)
        // If the owner is the same, nothing is cleared and the key is only rewritten. Sync is
        // cancelled before each wipe, so no queued work runs while its data is being removed.
        when {
            previousCacheOwner.isNullOrBlank() -> {
                SyncWorker.cancel(context)
                dao.clearUserScopedData()
                clearProfileCache()
            }
            !previousCacheOwner.equals(normalizedEmail, ignoreCase = true) -> {
                SyncWorker.cancel(context)
                dao.clearCachedUserData()
                clearProfileCache()
            }
        }
        prefs.edit().putString(KEY_CACHE_OWNER_EMAIL, normalizedEmail).apply()
    }

    /**
     * Uses the loaded profile first, then the recorded cache owner. Returns "" when both are
     * blank.
     */
    private fun queueOwnerEmail(): String {
        val profileEmail = _userProfile.value.email.trim().lowercase(Locale.US)
        if (profileEmail.isNotBlank()) return profileEmail

        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CACHE_OWNER_EMAIL, "")
            .orEmpty()
            .trim()
            .lowercase(Locale.US)
    }

    internal fun buildPendingSyncAction(actionType: String, payloadJson: String): PendingSyncActionEntity {
        return PendingSyncActionEntity(
            actionType = actionType,
            payload = payloadJson,
            ownerEmail = queueOwnerEmail()
        )
    }
    /**
     * Any failure here is logged and swallowed, so logout and account switches continue.
     */
    private fun clearProfileCache() {
        try {
            if (profileImageCacheDir.exists()) {
                profileImageCacheDir.listFiles()?.forEach { it.delete() }
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CACHED_PROFILE)
                .apply()
            File(context.filesDir, "cached_items.json").delete()
            File(context.filesDir, "cached_payments.json").delete()
            File(context.filesDir, "cached_transfers.json").delete()
            File(context.filesDir, "cached_flyers.json").delete()
            File(context.filesDir, "cached_tasks.json").delete()
            File(context.filesDir, "cached_notifications.json").delete()
        } catch (e: Exception) { Log.e("PGC_IMG", "Failed to clear cache", e) }
    }

    fun logout() {
        val prefs = context.getSharedPreferences(PREFS_NAME, 0)
        // Email and token are read before anything below clears them. The server call and push
        // unregistration depend on these captured values.
        val email = _userProfile.value.email
        val normalSessionToken = getSessionToken()
        SyncWorker.cancel(context)
        try {
            // Blocks the calling thread until the offline tables are cleared, so a failure is
            // logged and logout goes on.
            kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                dao.clearCachedUserData()
            }
        } catch (e: Exception) {
            Log.e("PGC_DEBUG", "Failed to clear user-scoped offline data during logout", e)
        }

        PushTokenRegistrar.unregisterCurrentDevice(context, normalSessionToken)
        // The server logout runs asynchronously and may finish after the local session is gone. It
        // is sent only when both email and token exist.
        if (email.isNotBlank() && !normalSessionToken.isNullOrBlank()) {
            repositoryScope.launch {
                val json = JSONObject()
                json.put("email", email)
                json.put("session_token", normalSessionToken)
                sendPostRequest("logout", json)
            }
        }
        prefs.edit()
            .remove(KEY_PENDING_REGISTRATION_TOKEN)
            .remove(KEY_PENDING_APPROVAL_MESSAGE)
            .remove("last_sync_timestamp")
            .apply()
        // The per-user sync timestamp is removed only when an email was loaded.
        if (email.isNotBlank()) {
            prefs.edit().remove(syncTimestampKey(email)).apply()
        }
        SecureSessionStore.clearToken(context)
        setLoggedIn(context, false)
        _pendingRegistrationState.value = false
        _pendingApprovalMessage.value = ""
        UserSessionControl.setSessionToken("")
        UserSessionControl.endSession(email)
        FirebaseAuth.getInstance().signOut()
        clearProfileCache()
        _moneyTransfers.value = emptyList()
        _tasks.value = emptyList()
        _notifications.value = emptyList()
        _currentSchedule.value = null
        _flyers.value = emptyList()
        _rawItems.value = emptyList()
        _rawPayments.value = emptyList()
        _userProfile.value = UserProfile("", "", "", "", "", "", "", "", "", "")
        // Set to true so observers waiting for data are not left waiting after logout.
        _isDataReady.value = true
    }

    private fun startDataSync() {
        repositoryScope.launch {
            if (!isLoggedIn(context)) return@launch
            fetchAndRefreshData()
            // Read after fetchAndRefreshData, which is expected to have loaded the profile.
            // Without an email, notifications and tasks are skipped.
            val currentEmail = _userProfile.value.email
            val currentRole = _userProfile.value.role
            if (currentEmail.isNotBlank()) {
                fetchNotifications(currentEmail)
                fetchTasksForUser(currentEmail, currentRole)
            }
        }
    }

    suspend fun refreshAllData() {
        fetchAndRefreshData()
        val profile = _userProfile.value
        // Prefetch is skipped while no profile email is loaded.
        if (profile.email.isNotBlank()) {
            prefetchUserData(profile.email, profile.role)
        }
    }
}
