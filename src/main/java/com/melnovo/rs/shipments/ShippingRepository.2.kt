package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.AppNotification
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.TaskStatus
import com.melnovo.rs.TeamMember
import com.melnovo.rs.TeamRole
import com.melnovo.rs.TransferFee
import com.melnovo.rs.UserProfile
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.PgcDatabase
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.operations.pos.PosSaleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository for shipping/business-related data and operations
 */
class ShippingRepository(private val context: Context) {

    // --- STATE FLOWS ---
    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(loadCachedManualItemsFromFile())

    private val _licenseStatusFlow = MutableStateFlow(LicenseStatus())
    val licenseStatusFlow: StateFlow<LicenseStatus> = _licenseStatusFlow
    /**
     * Starts as signed in only when the environment values are present and a token is already
     * stored.
     */
    private val _authState = MutableStateFlow(context.areEnvVarsPresent() && ApiService.hasToken(context))
    val authState: StateFlow<Boolean> = _authState
    private val _isDataReady = MutableStateFlow(false)
    val isDataReady: StateFlow<Boolean> = _isDataReady

    private val dao: PgcDao = PgcDatabase.getInstance(context).pgcDao()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate starts work
     * at once when the caller is already on the main thread.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun addManualPosItem(item: PosSaleItem) {
        // A null or blank id is replaced by a random UUID, so the cached item and the sync payload
        // carry the same id.
        val finalItem = if (item.id.isNullOrBlank()) {
            item.copy(id = java.util.UUID.randomUUID().toString())
        } else {
            item
        }

        // The flow is updated first, and its value is then written to file, so the file gets the
        // list that already holds the new item.
        _manualPosItems.update { current -> current + finalItem }
        saveCachedManualItemsToFile(_manualPosItems.value)

        repositoryScope.launch {
            val payloadJson = JSONObject().apply {
                put("id", finalItem.id)
                put("name", finalItem.name)
                put("price", finalItem.price)
                // The item's stock goes out under the "quantity" key; parseManualPosItems reads
                // that key back into quantity and sets stock to 1.
                put("quantity", finalItem.stock)
                put("barcode", finalItem.barcode)

                val uriStr = finalItem.imageUri
                if (!uriStr.isNullOrBlank()) {
                    if (uriStr.startsWith("content://") || uriStr.startsWith("file://")) {
                        val base64Img = uriStringToBase64(uriStr)
                        if (base64Img != null) {
                            put("image_base64", base64Img)
                            put("image_uri", "")
                        } else {
                            put("image_uri", uriStr)
                        }
                    } else {
                        put("image_uri", uriStr)
                    }
                } else {
                    put("image_uri", "")
                }
            }

            val action = "save_manual_item"
            // The action is stored and the worker enqueued before the direct post is tried, so a
            // pending record exists whatever happens to that post.
            dao.insertSyncAction(buildPendingSyncAction(action, payloadJson.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest(action, payloadJson)
        }
    }

    val moneyTransfers: StateFlow<List<MoneyTransfer>> = _moneyTransfers
    val notifications: StateFlow<List<AppNotification>> = _notifications
    val currentSchedule: StateFlow<WorkSchedule?> = _currentSchedule
    val flyers: StateFlow<List<FlyerData>> = _flyers
    val scannedItemsMap: StateFlow<Map<String, Set<String>>> = _scannedItemsMap
    val userProfile: StateFlow<UserProfile?> = _userProfile
    val pendingRegistrationState: StateFlow<Boolean> = _pendingRegistrationState
    val pendingApprovalMessage: StateFlow<String> = _pendingApprovalMessage
    val teamMembers: StateFlow<List<TeamMember>> = _teamMembers

    // --- File Storage for Offline Support ---
    private fun loadCachedItemsFromFile(): List<QuoteItem> {
        // A missing file gives an empty list. A read or parse failure also gives an empty list,
        // discarding any entries parsed before it. The other cache loaders follow the same rule.
        return try {
            val file = java.io.File(context.filesDir, "cached_items.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseItems(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedItemsToFile(items: List<QuoteItem>) {
        // Fire-and-forget write on the IO dispatcher. The caller does not wait, and a failure is
        // not reported back.
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedItems(items, this@ShippingRepository)
        }
    }

    private fun loadCachedPaymentsFromFile(): List<Payment> {
        return try {
            val file = java.io.File(context.filesDir, "cached_payments.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parsePayments(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedPaymentsToFile(payments: List<Payment>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedPayments(payments, this@ShippingRepository)
        }
    }

    private fun loadCachedTransfersFromFile(): List<MoneyTransfer> {
        return try {
            val file = java.io.File(context.filesDir, "cached_transfers.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseTransfers(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedTransfersToFile(transfers: List<MoneyTransfer>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedTransfers(transfers, this@ShippingRepository)
        }
    }

    private fun loadCachedManualItemsFromFile(): List<PosSaleItem> {
        return try {
            val file = java.io.File(context.filesDir, "cached_manual_items.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseManualPosItems(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }
    private fun saveCachedManualItemsToFile(items: List<PosSaleItem>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedManualItems(items, this@ShippingRepository)
        }
    }
    private fun loadCachedTeamFromFile(): List<TeamMember> {
        return try {
            val file = java.io.File(context.filesDir, "cached_team.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseTeamMembers(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedTeamToFile(team: List<TeamMember>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedTeam(team, this@ShippingRepository)
        }
    }

    private fun parseTeamMembers(jsonArray: JSONArray?): List<TeamMember> {
        val team = mutableListOf<TeamMember>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws on a non-object element. The exception reaches the loader's
                // catch, so the whole cached list comes back empty.
                val obj = jsonArray.getJSONObject(i)
                val roleStr = obj.optString("role_type", "STAFF")
                // valueOf is case-sensitive. Any role string that matches no TeamRole name, for
                // example "staff", becomes STAFF.
                val roleEnum = try { TeamRole.valueOf(roleStr) } catch (e: Exception) { TeamRole.STAFF }

                team.add(
                    TeamMember(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        title = obj.optString("title"),
                        country = obj.optString("country"),
                        imageUrl = obj.optString("image_url"),
                        type = roleEnum
                    )
                )
            }
        }
        return team
    }

    private fun parseManualPosItems(jsonArray: JSONArray?): List<PosSaleItem> {
        val items = mutableListOf<PosSaleItem>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                items.add(
                    PosSaleItem(
                        id = obj.optString("id"),
                        itemId = obj.optString("id"),
                        name = obj.optString("name"),
                        category = "Manual Item",
                        price = obj.optDouble("price", 0.0),
                        stock = 1,
                        quantity = obj.optInt("quantity", 1),
                        barcode = obj.optString("barcode"),
                        imageUri = obj.optString("image_uri").takeIf { it != "null" } ?: "",

                        // --- Lost/stolen tracking ---
                        reportedLostDate = obj.optString("reported_lost_date", "").takeIf { it != "null" } ?: "",
                        reportedLostBy = obj.optString("reported_lost_by", "").takeIf { it != "null" } ?: "",
                        isLostStolen = obj.optInt("is_lost_stolen", 0) == 1
                    )
                )
            }
        }
        return items
    }

    private fun loadCachedFlyersFromFile(): List<FlyerData> {
        return try {
            val file = java.io.File(context.filesDir, "cached_flyers.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseFlyers(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedFlyersToFile(flyers: List<FlyerData>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedFlyers(flyers, this@ShippingRepository)
        }
    }
    // --- Save/Load Cached Tasks ---
    private fun loadCachedTasksFromFile(): List<EmployeeTask> {
        return try {
            val file = java.io.File(context.filesDir, "cached_tasks.json")
            val list = mutableListOf<EmployeeTask>()
            if (file.exists()) {
                val array = JSONArray(file.readText())
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        EmployeeTask(
                            id = obj.optString("id"),
                            assignedToId = obj.optString("assigned_to_id"),
                            assignedById = obj.optString("assigned_by_id"),
                            assignedByName = obj.optString("assigned_by_name"),
                            title = obj.optString("title"),
                            description = obj.optString("description"),
                            dueDate = obj.optString("due_date"),
                            priority = obj.optString("priority", "Normal"),
                            status = try {
                                // An unknown or differently cased status falls back to PENDING
                                // instead of failing the whole load.
                                TaskStatus.valueOf(obj.optString("status", "PENDING"))
                            } catch (e: Exception) { TaskStatus.PENDING },
                            completionNotes = obj.optString("completion_notes"),
                            createdAt = obj.optString("created_at"),
                            attachments = obj.optString("attachments", "")
                        )
                    )
                }
            }
            list
        } catch (e: Exception) { emptyList<EmployeeTask>() }
    }

    private fun saveCachedTasksToFile(tasks: List<EmployeeTask>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedTasks(tasks, this@ShippingRepository)
        }
    }
    private fun loadCachedTransferFeesFromFile(): List<TransferFee> {
        return try {
            val file = java.io.File(context.filesDir, "cached_transfer_fees.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                parseTransferFees(jsonArray)
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveCachedTransferFeesToFile(fees: List<TransferFee>) {
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedTransferFees(fees, this@ShippingRepository)
        }
    }

    private fun parseTransferFees(jsonArray: JSONArray?): List<TransferFee> {
        val list = mutableListOf<TransferFee>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    TransferFee(
                        id = obj.optString("id"),
                        countryName = obj.optString("country_name"),
                        inboundFee = obj.optDouble("inbound_fee", 0.05),
                        outboundFee = obj.optDouble("outbound_fee", 0.05)
                    )
                )
            }
        }
        return list
    }
}
