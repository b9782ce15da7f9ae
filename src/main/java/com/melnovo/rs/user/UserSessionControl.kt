/*
 * Publishes each signed-in user's presence to a Firestore collection and relays admin actions back
 * to that user's device. startSession writes a merged session document keyed by a hash of the
 * email, starts a heartbeat coroutine and listens on that document for suspension or forced
 * logout; endSession stops both and marks the documents offline. On the admin side,
 * startMonitoringUsers mirrors the whole collection into a Compose state list, while suspend,
 * unsuspend and profile edits write to both the hashed and legacy document ids. currentUserEmail
 * is the shared state: the heartbeat loop, the session listener, setOnline and setOffline all act
 * only while it is set.
 */
package com.melnovo.rs.user

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserSession
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object UserSessionControl {
    private const val COLLECTION = "active_sessions"
    private const val HEARTBEAT_INTERVAL_MS = 30_000L
    /**
     * At a 30 s heartbeat, a user is shown offline only once the last beat is more than 75 s old,
     * so one late beat does not flip them.
     */
    private const val STALE_THRESHOLD_MS = 75_000L

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope and with it the other
     * heartbeat or status jobs.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null
    private var mySessionListener: ListenerRegistration? = null
    private var allSessionsListener: ListenerRegistration? = null

    /**
     * Compose state list that the monitoring listener refills on each snapshot and stopMonitoring
     * empties.
     */
    val activeUsers = mutableStateListOf<UserSession>()
    /**
     * Set by startSession and cleared by endSession; the heartbeat loop and session listener
     * compare against it so they stop acting after sign-out or a user switch.
     */
    private var currentUserEmail: String? = null

    /**
     * Cleared to empty by endSession.
     */
    var sessionToken: String = ""

    // ShippingRepository hands its session token over here; null or no argument clears it.
    @JvmName("updateSessionToken")
    fun setSessionToken(token: String? = null) { sessionToken = token.orEmpty() }

    @Synchronized
    fun startSession(context: Context, user: UserProfile, onLogoutSignal: () -> Unit) {
        // Status is compared case-insensitively, so "approved" also passes.
        if (!user.status.equals("APPROVED", ignoreCase = true) || user.email.isBlank()) {
            Log.d("UserSession", "Ignoring session start for non-approved/blank account")
            return
        }

        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context)
            }

            // The previous user's listener and heartbeat are torn down before the email changes,
            // so they cannot signal logout or beat for the new user.
            mySessionListener?.remove()
            mySessionListener = null
            stopHeartbeat()
            currentUserEmail = user.email

            val db = FirebaseFirestore.getInstance()
            val docRef = db.collection(COLLECTION).document(stableSessionDocumentId(user.email))
            val sessionData = hashMapOf(
                "email" to user.email,
                "badge_number" to user.badgeNumber,
                "name" to user.fullName,
                "firstName" to user.firstName,
                "middleName" to user.middleName,
                "lastName" to user.lastName,
                "role" to user.role.name,
                "status" to user.status,
                "profilePictureUrl" to user.profilePictureUrl,
                "lastActive" to System.currentTimeMillis(),
                "isOnline" to true,
                "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}"
            )

            // Merge keeps fields written by admins, such as isSuspended, across re-login, so the
            // listener's first snapshot can log a suspended user straight back out. A failed write
            // is only logged; the heartbeat and listener still start.
            docRef.set(sessionData, SetOptions.merge())
                .addOnFailureListener { e -> Log.e("UserSession", "Unable to publish session", e) }
            startHeartbeat(user.email)

            // Reacts to admin actions (suspension or forced logout) written to this session's document
            mySessionListener = docRef.addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("UserSession", "Session listener error", error)
                    return@addSnapshotListener
                }
                if (snapshot != null && snapshot.exists()) {
                    // Drops snapshots that arrive after the session moved to another email or
                    // ended.
                    if (!currentUserEmail.equals(user.email, ignoreCase = true)) return@addSnapshotListener
                    val action = snapshot.getString("adminAction") ?: "NONE"
                    val suspended = snapshot.getBoolean("isSuspended") ?: false
                    // Suspension wins over adminAction. LOGOUT is reset to NONE first because
                    // heartbeat writes to this same document would otherwise deliver LOGOUT again
                    // every 30 s.
                    if (suspended) onLogoutSignal()
                    else if (action == "LOGOUT") {
                        docRef.update("adminAction", "NONE")
                        onLogoutSignal()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("UserSession", "Unable to start session", e)
        }
    }

    @Synchronized
    fun endSession(email: String = currentUserEmail.orEmpty()) {
        stopHeartbeat()
        mySessionListener?.remove()
        mySessionListener = null
        val emailToClose = if (email.isNotBlank()) email else currentUserEmail.orEmpty()
        currentUserEmail = null
        // Local state is cleared even when there is no document to close.
        sessionToken = ""

        if (emailToClose.isBlank()) return

        try {
            // Merge-set on both id formats, so a document that does not exist yet is created in
            // the offline state.
            updateAllCompatibleSessionDocs(emailToClose) { docRef ->
                docRef.set(mapOf("isOnline" to false, "lastActive" to System.currentTimeMillis()), SetOptions.merge())
            }
        } catch (e: Exception) {
            Log.e("UserSession", "Error ending session", e)
        }
    }

    /**
     * Both do nothing without an active session; setOnline also restarts the heartbeat.
     */
    fun setOnline() { currentUserEmail?.let { updateStatus(it, true); startHeartbeat(it) } }
    fun setOffline() { currentUserEmail?.let { stopHeartbeat(); updateStatus(it, false) } }

    @Synchronized
    private fun startHeartbeat(email: String) {
        // Cancelling first guarantees a single heartbeat loop.
        stopHeartbeat()
        heartbeatJob = sessionScope.launch {
            // The loop ends on cancellation or once currentUserEmail no longer matches, compared
            // case-insensitively. The first beat is sent immediately, and the delay follows each
            // write.
            while (isActive && currentUserEmail.equals(email, ignoreCase = true)) {
                try {
                    FirebaseFirestore.getInstance().collection(COLLECTION).document(stableSessionDocumentId(email))
                        .update("lastActive", System.currentTimeMillis(), "isOnline", true)
                } catch (e: Exception) {
                    Log.w("UserSession", "Heartbeat failed: ${e.message}")
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    private fun stopHeartbeat() { heartbeatJob?.cancel(); heartbeatJob = null }

    /**
     * Fire-and-forget on the IO scope; only exceptions raised while issuing the update reach the
     * catch.
     */
    private fun updateStatus(email: String, isOnline: Boolean) {
        sessionScope.launch {
            try {
                FirebaseFirestore.getInstance().collection(COLLECTION).document(stableSessionDocumentId(email))
                    .update("isOnline", isOnline, "lastActive", System.currentTimeMillis())
            } catch (e: Exception) {
                Log.e("UserSession", "Status update failed", e)
            }
        }
    }

    fun startMonitoringUsers() {
        // Repeated calls do nothing while a listener is registered.
        if (allSessionsListener != null) return
        try {
            allSessionsListener = FirebaseFirestore.getInstance().collection(COLLECTION)
                .addSnapshotListener { snapshot, error ->
                    if (error != null || snapshot == null) return@addSnapshotListener
                    val now = System.currentTimeMillis()
                    val sessionsByEmail = LinkedHashMap<String, UserSession>()
                    snapshot.documents.forEach { doc ->
                        try {
                            doc.toObject(UserSession::class.java)?.let { user ->
                                // Sessions without a recent heartbeat are shown as offline
                                val isStale = now - user.lastActive > STALE_THRESHOLD_MS
                                // Example: isOnline true with lastActive 80,000 ms ago gives
                                // 80,000 > 75,000, so the user is shown offline; the stored
                                // document is unchanged.
                                val displayUser = if (user.isOnline && isStale) user.copy(isOnline = false) else user
                                // Trimming and lowercasing merge entries such as the hashed and
                                // legacy documents of the same user; documents with a blank email
                                // are skipped.
                                val emailKey = displayUser.email.trim().lowercase(Locale.US).takeIf { it.isNotBlank() } ?: return@let
                                // Keep only the most recently active document per email
                                val current = sessionsByEmail[emailKey]
                                // With equal timestamps, the document that comes later in the
                                // snapshot replaces the earlier one.
                                if (current == null || displayUser.lastActive >= current.lastActive) {
                                    sessionsByEmail[emailKey] = displayUser
                                }
                            }
                        } catch (e: Exception) {
                            // Documents that cannot be read as a session are skipped
                        }
                    }
                    // The list contents are replaced wholesale, one entry per email.
                    activeUsers.clear()
                    activeUsers.addAll(sessionsByEmail.values)
                }
        } catch (e: Exception) {
            Log.e("UserSession", "Monitoring error", e)
        }
    }

    fun stopMonitoring() { allSessionsListener?.remove(); allSessionsListener = null; activeUsers.clear() }

    /**
     * The target device's listener sees LOGOUT, resets it to NONE and signs out.
     */
    fun forceLogoutUser(targetEmail: String) { updateUserField(targetEmail, "adminAction", "LOGOUT") }

    /**
     * Setting isOnline false here makes the user show as offline immediately, without waiting for
     * the stale threshold.
     */
    fun suspendUser(targetEmail: String) {
        updateAllCompatibleSessionDocs(targetEmail) { docRef ->
            docRef.set(mapOf("isSuspended" to true, "adminAction" to "LOGOUT", "isOnline" to false), SetOptions.merge())
        }
    }

    /**
     * Resetting adminAction to NONE also cancels a logout that is still pending.
     */
    fun unsuspendUser(targetEmail: String) {
        updateAllCompatibleSessionDocs(targetEmail) { docRef ->
            docRef.set(mapOf("isSuspended" to false, "adminAction" to "NONE"), SetOptions.merge())
        }
    }

    fun updateUserProfile(
        targetEmail: String,
        firstName: String,
        middleName: String,
        lastName: String,
        role: String,
        registrationStatus: String
    ) {
        // Example: "Ana", "", "Cruz" gives "Ana  Cruz", which becomes "Ana Cruz".
        val compositeName = "$firstName $middleName $lastName".replace("  ", " ").trim()
        updateAllCompatibleSessionDocs(targetEmail) { docRef ->
            docRef.set(
                mapOf(
                    "name" to compositeName,
                    "firstName" to firstName,
                    "middleName" to middleName,
                    "lastName" to lastName,
                    "role" to role,
                    "status" to registrationStatus
                ),
                SetOptions.merge()
            )
        }
    }

    /**
     * Runs on the IO scope and writes the field to both document ids with merge.
     */
    private fun updateUserField(email: String, field: String, value: Any) {
        sessionScope.launch {
            try {
                updateAllCompatibleSessionDocs(email) { docRef ->
                    docRef.set(mapOf(field to value), SetOptions.merge())
                }
            } catch (e: Exception) {
                Log.e("UserSession", "Unable to update session field", e)
            }
        }
    }

    // Document id derived from a SHA-256 hash of the normalized email
    private fun stableSessionDocumentId(email: String): String {
        val normalized = email.trim().lowercase(Locale.US)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return "u_$hash"
    }

    // Older document id format based on the raw email
    private fun legacySessionDocumentId(email: String): String {
        return email.replace(".", "_").replace("@", "_")
    }

    // Applies the action to both the hashed and the legacy session documents
    private inline fun updateAllCompatibleSessionDocs(email: String, action: (DocumentReference) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        // The linked set removes a duplicate id and keeps the hashed id first.
        val ids = linkedSetOf(stableSessionDocumentId(email), legacySessionDocumentId(email))
        ids.forEach { id -> action(db.collection(COLLECTION).document(id)) }
    }
}
