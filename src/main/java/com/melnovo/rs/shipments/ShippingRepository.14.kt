package com.melnovo.rs.shipments

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.melnovo.rs.NotificationType
import com.melnovo.rs.Payment
import com.melnovo.rs.TeamMember
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _rawPayments = MutableStateFlow<List<Payment>>(emptyList())
    private val _userProfile = MutableStateFlow(UserProfile())
    private val _teamMembers = MutableStateFlow<List<TeamMember>>(emptyList())

    suspend fun deletePayment(shipmentId: String, transactionId: String) {
        val jsonBody = JSONObject().apply {
            put("shipment_id", shipmentId)
            put("transaction_id", transactionId)
        }

        withContext(kotlinx.coroutines.Dispatchers.IO) {
            // 1. Remove payment locally first
            _rawPayments.update { list -> list.filterNot { it.transactionId == transactionId } }
            saveCachedPaymentsToFile(_rawPayments.value)

            // 2. Persist pending sync action
            dao.insertSyncAction(buildPendingSyncAction("delete_payment", jsonBody.toString()))
            SyncWorker.enqueue(context)

            // 3. Attempt immediate online delete
            sendPostRequest("delete_payment", jsonBody)

            val currentUser = _userProfile.value
            // trim drops the space when a name part is empty: "" and "Lee" gives "Lee". Both empty
            // falls back to the email.
            val fullName = "${currentUser.firstName} ${currentUser.lastName}".trim()
            val userName = if (fullName.isBlank()) currentUser.email else fullName
            notifyRole(
                role = UserRole.ADMIN,
                title = "Payment Deleted",
                message = "A payment (Transaction ID: $transactionId) for shipment $shipmentId was deleted by $userName.",
                type = NotificationType.PAYMENT_DELETED,
                relatedId = shipmentId
            )
        }
    }

    // ─── TEAM MEMBER CRUD ───────────────────────────────────────────────────────

    suspend fun refreshAdministrationTeam() {
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val response = sendPostRequest("get_team_members", JSONObject())
                if (response != null) {
                    val json = JSONObject(response)
                    // A null, non-success or unparsable reply leaves the current and cached team
                    // unchanged. Errors are logged, not rethrown.
                    if (json.optString("status") == "success") {
                        val teamArray = json.optJSONArray("team")
                        val members = parseTeamMembers(teamArray)
                        _teamMembers.value = members
                        saveCachedTeamToFile(members)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("PGC_TEAM", "Failed to fetch team from server", e)
            }
        }
    }

    fun saveTeamMember(member: TeamMember, localImageUri: String?) {
        // A blank id gets a new UUID. The same id goes into the local list and the request body,
        // so the later server refresh matches this entry.
        val memberId = member.id.ifBlank { UUID.randomUUID().toString() }
        val updatedMember = member.copy(
            id = memberId,
            imageUrl = localImageUri ?: member.imageUrl
        )

        _teamMembers.update { members ->
            if (members.any { it.id == memberId }) {
                members.map { if (it.id == memberId) updatedMember else it }
            } else {
                members + updatedMember
            }
        }
        saveCachedTeamToFile(_teamMembers.value)

        // The caller returns here. The network work runs after the local list and cache are
        // already updated.
        repositoryScope.launch {
            val jsonBody = JSONObject().apply {
                put("id", memberId)
                put("name", updatedMember.name)
                put("title", updatedMember.title)
                put("country", updatedMember.country)
                put("role_type", updatedMember.roleType.name)
                if (!localImageUri.isNullOrBlank() &&
                    (localImageUri.startsWith("content://") || localImageUri.startsWith("file://"))
                ) {
                    val base64 = uriStringToBase64(localImageUri)
                    if (base64 != null) {
                        put("image_base64", base64)
                        put("image_url", "")
                    } else {
                        put("image_url", member.imageUrl)
                    }
                } else {
                    put("image_url", member.imageUrl)
                }
            }

            // The sync action is stored and the worker enqueued before the direct request, so the
            // action stays queued whatever that request returns.
            dao.insertSyncAction(buildPendingSyncAction("save_team_member", jsonBody.toString()))
            SyncWorker.enqueue(context)

            val response = sendPostRequest("save_team_member", jsonBody)
            if (response != null) {
                try {
                    val json = JSONObject(response)
                    if (json.optString("status") == "success") {
                        // A success reply reloads the whole team from the server, replacing the
                        // optimistic local list.
                        refreshAdministrationTeam()
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PGC_TEAM", "Failed to parse save_team_member response", e)
                }
            }
        }
    }

    fun deleteTeamMember(memberId: String) {
        _teamMembers.update { members -> members.filterNot { it.id == memberId } }
        saveCachedTeamToFile(_teamMembers.value)

        repositoryScope.launch {
            val jsonBody = JSONObject().apply { put("id", memberId) }
            dao.insertSyncAction(buildPendingSyncAction("delete_team_member", jsonBody.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("delete_team_member", jsonBody)
        }
    }

    suspend fun updateProfileImage(bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        uploadProfileImage(bitmap, context)
    }
}
