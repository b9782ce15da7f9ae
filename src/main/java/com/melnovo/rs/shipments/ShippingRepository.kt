package com.melnovo.rs.shipments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.AppNotification
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.ItemType
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.NotificationType
import com.melnovo.rs.Payment
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.Shipment
import com.melnovo.rs.TaskStatus
import com.melnovo.rs.TeamMember
import com.melnovo.rs.TeamRole
import com.melnovo.rs.TrackingEventData
import com.melnovo.rs.TransferFee
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.VesselType
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.WorkShift
import com.melnovo.rs.agency.AgentLocationAccess
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.letter.BusinessTemplate
import com.melnovo.rs.letter.CanvasElement
import com.melnovo.rs.letter.ElementType
import com.melnovo.rs.letter.GeneratedLetter
import com.melnovo.rs.letter.LetterDraft
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.localdb.CustomerEntity
import com.melnovo.rs.localdb.PendingSyncActionEntity
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.ShipmentEntity
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.localdb.TrackingEventEntity
import com.melnovo.rs.localdb.VesselEntity
import com.melnovo.rs.notifications.PushTokenRegistrar
import com.melnovo.rs.operations.payroll.PayrollPayment
import com.melnovo.rs.operations.pos.PosPaymentMethod
import com.melnovo.rs.operations.pos.PosSaleItem
import com.melnovo.rs.operations.pos.PosSaleTransaction
import com.melnovo.rs.print.PrinterManager
import com.melnovo.rs.security.SecureSessionStore
import com.melnovo.rs.user.UserSessionControl
import com.melnovo.rs.shipments.saveCachedFlyersToFile as writeCachedFlyers
import com.melnovo.rs.shipments.saveCachedItemsToFile as writeCachedItems
import com.melnovo.rs.shipments.saveCachedManualItemsToFile as writeCachedManualItems
import com.melnovo.rs.shipments.saveCachedNotificationsToFile as writeCachedNotifications
import com.melnovo.rs.shipments.saveCachedPaymentsToFile as writeCachedPayments
import com.melnovo.rs.shipments.saveCachedTasksToFile as writeCachedTasks
import com.melnovo.rs.shipments.saveCachedTeamToFile as writeCachedTeam
import com.melnovo.rs.shipments.saveCachedTransferFeesToFile as writeCachedTransferFees
import com.melnovo.rs.shipments.saveCachedTransfersToFile as writeCachedTransfers
import com.melnovo.rs.shipments.updatePresetPrices as syncPresetPrices
import com.melnovo.rs.shipments.updateProfileImage as uploadProfileImage
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(
    internal val context: Context,
    internal val dao: PgcDao
) {
    /**
     * SupervisorJob keeps one failing child, such as the init request, from cancelling the scope
     * and the other launched work.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    private val API_SECRET_KEY = "YOUR_API_SECRET_KEY" 
    private val SECURE_API_URL_BASE64 = "aHR0cHM6Ly9yYXBpZHNlcnZpY2Vub3cuY29tL3JzLWJyaWRnZS5waHA="

    /**
     * Kotlin initializes properties in textual order, so any loader run during construction sees
     * only the properties declared above it.
     */
    private val PREFS_NAME = "rs_app_prefs"
    private val KEY_IS_LOGGED_IN = "is_logged_in"
    private val KEY_PENDING_REGISTRATION_TOKEN = "pending_registration_token"
    private val KEY_PENDING_APPROVAL_MESSAGE = "pending_approval_message"
    private val KEY_PRESET_PRICES = "preset_prices_json"
    private val KEY_CACHED_PROFILE = "cached_user_profile"
    private val KEY_CACHE_OWNER_EMAIL = "cache_owner_email"

    /**
     * Seeded from the file cache so that the combined flows have data before any sync runs.
     */
    private val _rawItems = MutableStateFlow<List<QuoteItem>>(loadCachedItemsFromFile())
    private val _rawPayments = MutableStateFlow<List<Payment>>(loadCachedPaymentsFromFile())

    private val _posSales = MutableStateFlow<List<PosSaleTransaction>>(emptyList())
    val posSales: StateFlow<List<PosSaleTransaction>> = _posSales

    private val _payrollPayments = MutableStateFlow<List<PayrollPayment>>(emptyList())
    val payrollPayments: StateFlow<List<PayrollPayment>> = _payrollPayments

    val customers: StateFlow<List<Customer>> = combine(
        dao.getAllCustomersFlow(),
        dao.getAllShipmentsFlow(), 
        _rawItems,
        _rawPayments
    ) { custEntities, shipEntities, items, payments ->
        val shipments = shipEntities.map { it.toDomainModel(items, payments) }
        // Shipments are mapped once per emission and then filtered per customer, so a customer
        // with no matching shipments gets an empty list.
        custEntities.map { custEntity ->
            val custShipments = shipments.filter { it.customerId == custEntity.id }
            custEntity.toDomainModel().copy(shipments = custShipments)
        }
    }.stateIn(repositoryScope, SharingStarted.Lazily, emptyList())

    val vessels: StateFlow<List<CargoVessel>> = combine(
        dao.getAllVesselsFlow(),
        dao.getAllShipmentsFlow(),
        _rawItems,
        _rawPayments
    ) { vesselEntities, shipEntities, items, payments ->
        val shipments = shipEntities.map { it.toDomainModel(items, payments) }
        vesselEntities.map { vesselEntity ->
            val vShips = shipments.filter { it.vesselId == vesselEntity.id }
            // shipmentCount counts distinct customers, not shipments. Three shipments from two
            // customers give 2. A null quotePrice adds 0. itemCount sums quantities, so items of
            // quantity 2 and 3 give 5.
            vesselEntity.toDomainModel().copy(
                shipments = vShips,
                totalRevenue = vShips.sumOf { it.quotePrice ?: 0.0 },
                customerCount = vShips.distinctBy { it.customerId }.size,
                totalItemCount = vShips.sumOf { s -> s.items.sumOf { it.quantity } }
            )
        }
    }.stateIn(repositoryScope, SharingStarted.Lazily, emptyList())

    private val _settings = MutableStateFlow(loadLocalSettings())
    val settings: StateFlow<CompanySettings> = _settings

    private val _transferFees = MutableStateFlow(loadCachedTransferFeesFromFile())
    val transferFees: StateFlow<List<TransferFee>> = _transferFees

    private val _employees = MutableStateFlow<List<UserAccount>>(emptyList())
    val employees: StateFlow<List<UserAccount>> = _employees

    private val _tasks = MutableStateFlow<List<EmployeeTask>>(loadCachedTasksFromFile())
    val tasks: StateFlow<List<EmployeeTask>> = _tasks

    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(loadCachedManualItemsFromFile())
    val manualPosItems: StateFlow<List<PosSaleItem>> = _manualPosItems
    
    private val _moneyTransfers = MutableStateFlow<List<MoneyTransfer>>(loadCachedTransfersFromFile())
    val moneyTransfers: StateFlow<List<MoneyTransfer>> = _moneyTransfers
    
    private val _notifications = MutableStateFlow<List<AppNotification>>(loadCachedNotificationsFromFile())
    val notifications: StateFlow<List<AppNotification>> = _notifications
    
    private val _currentSchedule = MutableStateFlow<WorkSchedule?>(null)
    val currentSchedule: StateFlow<WorkSchedule?> = _currentSchedule
    
    private val _flyers = MutableStateFlow<List<FlyerData>>(loadCachedFlyersFromFile())
    val flyers: StateFlow<List<FlyerData>> = _flyers

    private val _scannedItemsMap = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val scannedItemsMap: StateFlow<Map<String, Set<String>>> = _scannedItemsMap

    // User Profile & Auth State
    private val _userProfile = MutableStateFlow(loadCachedProfile() ?: UserProfile("", "", "", "", "", "", "", "", "", ""))
    val userProfile: StateFlow<UserProfile> = _userProfile

    private val _pendingRegistrationState = MutableStateFlow(hasPendingRegistration())
    val pendingRegistrationState: StateFlow<Boolean> = _pendingRegistrationState
    
    private val _pendingApprovalMessage = MutableStateFlow(loadPendingApprovalMessage())
    val pendingApprovalMessage: StateFlow<String> = _pendingApprovalMessage
    
    private val _licenseStatus = MutableStateFlow(getLocalLicenseStatus())
    val licenseStatusFlow: StateFlow<LicenseStatus> = _licenseStatus
    
    private val _teamMembers = MutableStateFlow<List<TeamMember>>(loadCachedTeamFromFile())
    val teamMembers: StateFlow<List<TeamMember>> = _teamMembers

    /**
     * The user counts as signed in only when the email is non-empty and the profile is not
     * restricted. isLoggedIn(context) supplies the value until the first mapping runs.
     */
    val authState: StateFlow<Boolean> = _userProfile.map { it.email.isNotEmpty() && !it.isRestricted }
        .stateIn(repositoryScope, SharingStarted.Lazily, isLoggedIn(context))

    private val _isDataReady = MutableStateFlow(false)
    val isDataReady: StateFlow<Boolean> = _isDataReady

    internal val profileImageCacheDir = File(context.cacheDir, "user_profiles")

    /**
     * Runs after every property above has been initialized, so _settings is already loaded for the
     * printer.
     */
    init {
        PrinterManager.initialize(_settings.value)
        // The cache directory is created here so that later writes under it have a parent
        // directory.
        if (!profileImageCacheDir.exists()) profileImageCacheDir.mkdirs()
        // The init request runs in the background. A failure is only logged, and checkSession and
        // startDataSync do not wait for it.
        repositoryScope.launch { try { sendPostRequest("init", JSONObject()) } catch (e: Exception) { Log.e("PGC_INIT", "Failed to initialize DB tables", e) } }
        checkSession()
        startDataSync()
    }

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
            writeCachedItems(items)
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
            writeCachedManualItems(items)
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
                        roleType = roleEnum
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
                        originalItemId = obj.optString("id"),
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
            writeCachedFlyers(flyers)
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

    /**
     * Any read or parse failure discards the whole cache and returns an empty list, never a
     * partial one.
     */
    private fun loadCachedNotificationsFromFile(): List<AppNotification> {
        return try {
            val file = File(context.filesDir, "cached_notifications.json")
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                val notifs = mutableListOf<AppNotification>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // An unknown or missing type falls back to SYSTEM_ALERT, and isRead is stored
                    // as the integer 1 rather than a boolean.
                    notifs.add(
                        AppNotification(
                            id = obj.optString("id"),
                            targetUserId = obj.optString("targetUserId"),
                            title = obj.optString("title"),
                            message = obj.optString("message"),
                            type = try { NotificationType.valueOf(obj.optString("type", "SYSTEM_ALERT")) } catch (e: Exception) { NotificationType.SYSTEM_ALERT },
                            relatedId = obj.optString("relatedId", ""),
                            isRead = obj.optInt("isRead", 0) == 1,
                            timestamp = obj.optLong("timestamp", 0L)
                        )
                    )
                }
                notifs
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveCachedNotificationsToFile(notifs: List<AppNotification>) {
        // Returns before the file is written, so a read right after this call may still see the
        // old cache.
        repositoryScope.launch(Dispatchers.IO) {
            writeCachedNotifications(notifs)
        }
    }

    private suspend fun performStartupFetch() {
        try {
            withTimeout(20000L) { // 20 second startup fetch timeout
                val currentProfile = _userProfile.value
                // Both loads run in the repository scope, so they outlive a timeout here
                val dataRefresh = repositoryScope.launch { startupFetchAndRefresh() }
                // The profile is captured once before launch, so a later profile change does not
                // reach this load.
                val profilePrefetch = repositoryScope.launch { prefetchProfileData(this@ShippingRepository, currentProfile) }
                dataRefresh.join()
                profilePrefetch.join()
            }
        } catch (e: TimeoutCancellationException) {
            // The loads keep running after the timeout and may still fill in data later.
            Log.w("PGC_AUTH", "Startup fetch timed out. Proceeding with available offline data.")
        } catch (e: Exception) {
            Log.e("PGC_AUTH", "Error during startup fetch", e)
        } finally {
            // Runs after success, timeout or error alike, so anything waiting for data readiness
            // is always released.
            _isDataReady.value = true
        }
    }

    internal suspend fun prefetchUserData(email: String, role: UserRole) {
        // A blank email skips every prefetch.
        if (email.isBlank()) return
        withContext(Dispatchers.IO) {
            try {
                // Calculate week start (Monday) in dd-MM-yyyy format
                val calendar = Calendar.getInstance(Locale.US).apply {
                    // Monday must be the first day of the week when the week is resolved; with the
                    // US default of Sunday, a Sunday would map to the following Monday instead of
                    // six days back.
                    firstDayOfWeek = Calendar.MONDAY
                    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                }
                val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
                val weekStart = dateFormat.format(calendar.time)

                // Calculate current month-year in MM-yyyy format
                val monthFormat = SimpleDateFormat("MM-yyyy", Locale.US)
                val currentMonthYear = monthFormat.format(Date())

                // Uses the email as the id while the profile has no dbId yet.
                val userIdStr = _userProfile.value.dbId.ifBlank { email }
                val jobs = listOf(
                    launch { fetchUserTasks(this@ShippingRepository, email, role) }, launch { fetchEmployees(this@ShippingRepository) },
                    launch { fetchUserWorkSchedule(this@ShippingRepository, email, weekStart) }, launch { refreshTeam(this@ShippingRepository) },
                    launch { fetchDailySales(this@ShippingRepository, userIdStr) },
                    launch { fetchMonthlyPayroll(this@ShippingRepository, currentMonthYear) },
                    launch { fetchUserNotifications(this@ShippingRepository, email) }
                )
                jobs.joinAll()
            } catch (e: Exception) {
                Log.e("PGC_PREFETCH", "Error prefetching user data", e)
            }
        }
    }

    suspend fun fetchPayrollData(monthYear: String) {
        withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject().apply { put("month_year", monthYear) }
                sendPostRequest("get_payroll_data", payload)?.let { result ->
                    val root = JSONObject(result)
                    // A null response or a non-success status leaves the previous payments
                    // unchanged.
                    if (root.optString("status") == "success") {
                        // A success without a payments array clears the list.
                        val arr = root.optJSONArray("payments") ?: JSONArray()
                        val list = mutableListOf<PayrollPayment>()
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            list.add(PayrollPayment(
                                id = obj.optString("id"),
                                employeeId = obj.optString("employee_id"),
                                amount = obj.optDouble("amount", 0.0),
                                date = obj.optString("payment_date"),
                                isAdvance = obj.optInt("is_advance", 0) == 1,
                                recordedBy = obj.optString("recorded_by"),
                                signatureUrl = obj.optString("signature_url"),
                                monthYear = obj.optString("month_year")
                            ))
                        }
                        _payrollPayments.value = list
                    }
                }
            } catch (e: Exception) {
                Log.e("PGC_PAYROLL", "Error fetching payroll", e)
            }
        }
    }

    /**
     * Returns true only when the server answers with a 2xx status; any exception, including a
     * failed image encode, gives false.
     */
    suspend fun recordPayrollPayment(payment: PayrollPayment, signatureBitmap: Bitmap?): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject()
            // The flag goes out as 1 or 0 rather than a JSON boolean.
            json.put("id", payment.id); json.put("employee_id", payment.employeeId); json.put("amount", payment.amount); json.put("is_advance", if (payment.isAdvance) 1 else 0); json.put("recorded_by", payment.recordedBy); json.put("month_year", payment.monthYear)
            if (signatureBitmap != null) {
                // PNG is lossless, so the quality value of 100 has no effect here.
                val outputStream = ByteArrayOutputStream(); signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                // NO_WRAP keeps line breaks out of the encoded string sent inside the JSON field.
                val base64Image = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP); json.put("signature_base64", base64Image)
            }
            // The payment is added to the local list before the request, and it stays there
            // whatever the request returns.
            _payrollPayments.update { it + payment }
            sendPostRequest("save_payroll_payment", json) != null
        } catch (e: Exception) { Log.e("PGC_PAYROLL", "Error saving payroll", e); false }
    }

    suspend fun checkForAppUpdate(currentVersion: String): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // 1. Send the current version.
            val json = JSONObject()
            json.put("current_version", currentVersion)
            json.put("platform", "android")

            val response = sendPostRequest("check_app_update", json)

            // If the server call failed entirely, return null
            if (response == null) return@withContext null

            val root = JSONObject(response)

            // 2. Only a "success" status is accepted
            if (root.optString("status") == "success") {

                val latestVersion = root.optString("latest_version").trim()
                val downloadUrl = root.optString("download_url")

                // 3. Validation: If we didn't get valid data, do nothing (return null)
                if (latestVersion.isBlank() || downloadUrl.isBlank()) {
                    return@withContext null
                }

                // 4. Compare versions
                if (isUpdateNeeded(currentVersion, latestVersion)) {

                    // An absent flag means the update is optional.
                    val isForce = root.optBoolean("force_update", false)

                    // Release notes if available, otherwise a generic fallback
                    val notes = root.optString("release_notes", "A new version is available.")

                    return@withContext AppUpdateInfo(
                        latestVersion = latestVersion,
                        downloadUrl = downloadUrl,
                        isForceUpdate = isForce,
                        releaseNotes = notes
                    )
                }
            }

            // Up to date or not a success response: no update
            return@withContext null

        } catch (e: Exception) {
            Log.e("PGC_UPDATE", "Update check exception", e)
            return@withContext null
        }
    }

    // --- HELPER: Safe Version Comparison ---
    private fun isUpdateNeeded(current: String, latest: String): Boolean {
        return try {
            val cClean = current.trim()
            val lClean = latest.trim()

            // Identical strings after trimming are never an update.
            if (cClean == lClean) return false

            // Each dot-separated part becomes an integer, and non-numeric parts count as 0, so
            // "1.2b" reads as [1, 0].
            val currentParts = cClean.split(".").map { it.toIntOrNull() ?: 0 }
            val latestParts = lClean.split(".").map { it.toIntOrNull() ?: 0 }

            // The shorter list is padded with zeros: "1.2" and "1.2.0" compare equal, and "1.2"
            // against "1.10" is an update because 10 > 2.
            val length = maxOf(currentParts.size, latestParts.size)
            for (i in 0 until length) {
                val c = if (i < currentParts.size) currentParts[i] else 0
                val l = if (i < latestParts.size) latestParts[i] else 0

                if (l > c) return true
                if (l < c) return false
            }
            false
        } catch (e: Exception) {
            // Plain string inequality is used if the numeric comparison throws.
            latest != current
        }
    }

    /**
     * If decoding fails, the fixed fallback address is used instead.
     */
    private fun getApiUrl(): String = System.getProperty("rs.bridge.url") ?: try { String(Base64.decode(SECURE_API_URL_BASE64, Base64.DEFAULT), Charsets.UTF_8) } catch(e: Exception) { "https://api.example/rs-bridge.php" }

    private fun getSessionToken(): String? = SecureSessionStore.getToken(context)

    private fun getPendingRegistrationToken(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_REGISTRATION_TOKEN, null)
    }

    private fun loadPendingApprovalMessage(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_APPROVAL_MESSAGE, "") ?: ""
    }

    fun hasPendingRegistration(): Boolean = !getPendingRegistrationToken().isNullOrBlank()

    fun clearPendingRegistration() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_PENDING_REGISTRATION_TOKEN)
            .remove(KEY_PENDING_APPROVAL_MESSAGE)
            .remove(KEY_CACHED_PROFILE)
            .apply()
        // The observable state is reset to match the emptied preferences, and data is then marked
        // ready even though the profile is blank.
        _pendingRegistrationState.value = false
        _pendingApprovalMessage.value = ""
        _userProfile.value = UserProfile("", "", "", "", "", "", "", "", "", "")
        _isDataReady.value = true
        // The stored session token is removed here, so later requests go out without one.
        SecureSessionStore.clearToken(context)
        setLoggedIn(context, false)
        UserSessionControl.setSessionToken("")
        UserSessionControl.endSession()
        FirebaseAuth.getInstance().signOut()
    }

    // --- CORE NETWORKING ---
    internal suspend fun sendPostRequest(action: String, jsonData: JSONObject): String? = withContext(Dispatchers.IO) {
        val baseUrl = getApiUrl()
        if (baseUrl.isBlank()) { return@withContext null }

        val token = getSessionToken()
        // This adds the token to the caller's object itself, and only when the caller has not set
        // its own "session_token".
        if(token != null && !jsonData.has("session_token")) jsonData.put("session_token", token)

        try {
            val urlStr = "$baseUrl?action=$action&key=$API_SECRET_KEY"
            val url = URL(urlStr)

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.doInput = true

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) PGCApp/1.0")

            // Both timeouts are in milliseconds, so connecting and each read may take up to 30 s.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            val writer = OutputStreamWriter(conn.outputStream)
            writer.write(jsonData.toString())
            writer.flush()
            writer.close()

            val responseCode = conn.responseCode
            // Non-2xx responses are read from the error stream, which may be null.
            val stream: InputStream? = if (responseCode in 200..299) conn.inputStream else conn.errorStream

            if (stream != null) {
                val reader = BufferedReader(InputStreamReader(stream))
                val response = java.lang.StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) response.append(line)
                reader.close()

                // A non-2xx body is only logged, and the caller gets null exactly as for a network
                // failure.
                if (responseCode in 200..299) return@withContext response.toString()
                else { Log.e("PGC_API", "HTTP Error ($action) [$responseCode]: $response"); return@withContext null }
            } else { Log.e("PGC_API", "HTTP Error ($action) [$responseCode]: No response body"); return@withContext null }
        } catch (e: Exception) { Log.e("PGC_API", "Exception ($action): ${e.message}"); return@withContext null }
    }

    /**
     * Posts the fields and one file as multipart/form-data; the file goes in the part "pdf". Returns
     * the body of a 2xx answer and throws on any other, as its caller parses the answer directly.
     */
    internal suspend fun sendMultipartPostRequest(action: String, jsonData: JSONObject, image: File?, file: File?): String = withContext(Dispatchers.IO) {
        getSessionToken()?.let { if (!jsonData.has("session_token")) jsonData.put("session_token", it) }
        val boundary = "----rs" + java.util.UUID.randomUUID().toString().replace("-", "")
        val conn = URL("${getApiUrl()}?action=$action&key=$API_SECRET_KEY").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.outputStream.use { out ->
            fun part(header: String, body: ByteArray) {
                out.write("--$boundary\r\n$header\r\n\r\n".toByteArray())
                out.write(body)
                out.write("\r\n".toByteArray())
            }
            jsonData.keys().forEach { key -> part("Content-Disposition: form-data; name=\"$key\"", jsonData.get(key).toString().toByteArray()) }
            image?.let { part("Content-Disposition: form-data; name=\"image\"; filename=\"${it.name}\"\r\nContent-Type: image/jpeg", it.readBytes()) }
            file?.let { part("Content-Disposition: form-data; name=\"pdf\"; filename=\"${it.name}\"\r\nContent-Type: application/pdf", it.readBytes()) }
            out.write("--$boundary--\r\n".toByteArray())
        }
        val code = conn.responseCode
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) throw java.io.IOException("HTTP $code ($action): $body")
        body
    }

    /** Writes a "data:" URI's base64 content to a file in the app's files and returns its file URI. */
    private fun convertBase64UriToLocal(dataUri: String, id: String): String = try {
        val bytes = Base64.decode(dataUri.substringAfter("base64,"), Base64.DEFAULT)
        val file = File(context.filesDir, "template_${id}.img")
        file.writeBytes(bytes)
        Uri.fromFile(file).toString()
    } catch (e: Exception) {
        Log.e("PGC_TEMPLATE", "Failed to store inline image $id", e)
        ""
    }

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
                                    id = userId,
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

    /** Loads the user's notifications from the server; falls back to the cached list on failure. */
    suspend fun fetchNotifications(userId: String): List<AppNotification> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply { put("targetUserId", userId) }
        val resJson = sendPostRequest("get_notifications", payload)
        if (resJson != null) {
            try {
                val jsonResponse = JSONObject(resJson)
                if (jsonResponse.optString("status") == "success") {
                    val jsonArray = jsonResponse.optJSONArray("notifications")
                    val liveList = mutableListOf<AppNotification>()
                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            // An unknown or missing type falls back to SYSTEM_ALERT, a blank or
                            // literal "null" relatedId becomes "", and a missing timestamp uses
                            // the current time.
                            liveList.add(AppNotification(
                                id = obj.optString("id"),
                                targetUserId = obj.optString("targetUserId"),
                                title = obj.optString("title"),
                                message = obj.optString("message"),
                                type = runCatching { NotificationType.valueOf(obj.optString("type", "SYSTEM_ALERT")) }.getOrDefault(NotificationType.SYSTEM_ALERT),
                                relatedId = obj.optString("relatedId", null)?.takeIf { it.isNotBlank() && it != "null" } ?: "",
                                isRead = obj.optInt("isRead", 0) == 1,
                                timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                            ))
                        }
                    }
                    // A success with no array replaces the cache with an empty list.
                    _notifications.value = liveList
                    saveCachedNotificationsToFile(liveList)
                    return@withContext liveList
                }
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to parse notifications", e) }
        }
        // Reached on a null response, a non-success status or a parse error.
        return@withContext _notifications.value
    }

    fun sendNotification(notification: AppNotification) {
        repositoryScope.launch {
            try {
                val payload = JSONObject().apply {
                    put("id", notification.id); put("targetUserId", notification.targetUserId)
                    put("title", notification.title); put("message", notification.message)
                    put("type", notification.type.name); put("relatedId", notification.relatedId)
                    put("timestamp", notification.timestamp)
                }
                // The action is stored for SyncWorker before the direct request, so a failed or
                // interrupted send can still be retried later.
                dao.insertSyncAction(buildPendingSyncAction("save_notification", payload.toString()))
                SyncWorker.enqueue(context)
                sendPostRequest("save_notification", payload)
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to queue notification", e) }
        }
    }

    fun markNotificationRead(notificationId: String) {
        // The local change is made first, so the list updates whether or not the server call
        // succeeds.
        _notifications.update { list -> list.map { if (it.id == notificationId) it.copy(isRead = true) else it } }
        saveCachedNotificationsToFile(_notifications.value)
        repositoryScope.launch {
            try {
                val payload = JSONObject().apply { put("id", notificationId) }
                dao.insertSyncAction(buildPendingSyncAction("mark_notification_read", payload.toString()))
                SyncWorker.enqueue(context)
                sendPostRequest("mark_notification_read", payload)
            } catch (e: Exception) { Log.e("PGC_NOTIF", "Failed to queue mark read", e) }
        }
    }

    fun deleteNotification(notificationId: String) {
        if (notificationId.isBlank()) return
        _notifications.update { list -> list.filterNot { it.id == notificationId } }
        saveCachedNotificationsToFile(_notifications.value)
        // The system notification id is the string's hashCode, so this only removes a shown
        // notification posted under that same value.
        NotificationManagerCompat.from(context).cancel(notificationId.hashCode())
        repositoryScope.launch {
            // Delete is not queued like send and mark-read, so a failed request is only logged and
            // the local removal stands.
            try { sendPostRequest("delete_notification", JSONObject().apply { put("id", notificationId) }) }
            catch (e: Exception) { Log.e("RS_NOTIF", "Failed to delete notification", e) }
        }
    }

    fun clearAllNotifications() {
        // Local state is emptied before the request, regardless of its result.
        _notifications.value = emptyList()
        saveCachedNotificationsToFile(emptyList())
        NotificationManagerCompat.from(context).cancelAll()
        repositoryScope.launch {
            // Like delete, this is not queued, so a failed request is only logged.
            try { sendPostRequest("clear_notifications", JSONObject()) }
            catch (e: Exception) { Log.e("RS_NOTIF", "Failed to clear notifications", e) }
        }
    }

    suspend fun updateUserLanguage(langCode: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("preferred_language", langCode)
            }
            // The action is stored and the worker enqueued before the direct request, so the
            // change stays queued if that request fails. Any exception, including one thrown after
            // the insert, makes this return false.
            val pendingAction = buildPendingSyncAction("update_user_language", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_user_language", payload)
            true
        } catch (e: Exception) {
            false
        }
    }

    // --- TASK SYNC ACTIONS ---

    suspend fun createTask(task: EmployeeTask): Boolean {
        // The in-memory list and file cache change before any sync. There is no catch here, so an
        // exception propagates to the caller.
        _tasks.update { currentList -> currentList + task }
        saveCachedTasksToFile(_tasks.value)
        val payload = JSONObject().apply {
            put("id", task.id)
            put("assigned_to_id", task.assignedToId)
            put("assigned_by_id", task.assignedById)
            put("assigned_by_name", task.assignedByName)
            put("title", task.title)
            put("description", task.description)
            put("due_date", task.dueDate)
            put("priority", task.priority)
            put("status", task.status.name)
        }

        return withContext(Dispatchers.IO) {
            val pendingAction = buildPendingSyncAction("save_task", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("save_task", payload)
            // Matches by id or email. With no match, assignedToId itself is used as the recipient
            // address.
            val targetUser = _employees.value.find { it.id == task.assignedToId || it.email == task.assignedToId }
            val recipientEmail = targetUser?.email ?: task.assignedToId
            sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "New Task Assigned", "${task.assignedByName} assigned you: ${task.title}", NotificationType.TASK_ASSIGNED, task.id))
            true
        }
    }

    private fun getFileNameFromUri(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) result = cursor.getString(index)
                }
            }
        }
        // Falls back to the last path segment, e.g. "/a/b/report.pdf" gives "report.pdf". With no
        // path at all, a timestamped name is used.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) result = result!!.substring(cut + 1)
        }
        return result ?: "attachment_${System.currentTimeMillis()}"
    }

    suspend fun updateTaskStatus(taskId: String, status: TaskStatus, notes: String? = null, reviewerComment: String? = null, attachments: List<Uri> = emptyList()): Boolean {
        // Read before the update below. If the id is not in the cached list this is null, and no
        // notification is sent further down.
        val task = _tasks.value.find { it.id == taskId }
        _tasks.update { currentList ->
            currentList.map { t ->
                if (t.id == taskId) t.copy(status = status, completionNotes = notes ?: t.completionNotes) else t
            }
        }
        saveCachedTasksToFile(_tasks.value)

        val payload = JSONObject().apply {
            put("id", taskId)
            put("status", status.name)
            if (notes != null) put("completion_notes", notes)
            if (reviewerComment != null) put("reviewer_comment", reviewerComment)
            if (attachments.isNotEmpty()) {
                val arr = JSONArray()
                // Each file is read whole into memory and Base64-encoded without line breaks. A
                // file that fails is logged and skipped, so the others are still sent. If every
                // file fails, an empty array is still sent.
                attachments.forEach { uri ->
                    try {
                        val fileName = getFileNameFromUri(uri)
                        val inputStream = context.contentResolver.openInputStream(uri)
                        val bytes = inputStream?.readBytes()
                        inputStream?.close()
                        if (bytes != null) {
                            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                            val obj = JSONObject(); obj.put("name", fileName); obj.put("data", b64)
                            arr.put(obj)
                        }
                    } catch (e: Exception) { Log.e("PGC_TASK", "Failed to encode attachment", e) }
                }
                put("new_attachments", arr)
            }
        }

        return withContext(Dispatchers.IO) {
            val pendingAction = buildPendingSyncAction("update_task_status", payload.toString())
            dao.insertSyncAction(pendingAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_task_status", payload)

            // A completed task notifies whoever assigned it. Approval or rejection notifies the
            // assignee. Other statuses send nothing.
            if (task != null) {
                if (status == TaskStatus.COMPLETED) {
                    val targetUser = _employees.value.find { it.id == task.assignedById || it.email == task.assignedById }
                    val recipientEmail = targetUser?.email ?: task.assignedById
                    sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "Task Completed", "Task '${task.title}' marked done. Please review.", NotificationType.TASK_COMPLETED, taskId))
                } else if (status == TaskStatus.APPROVED || status == TaskStatus.REJECTED) {
                    val targetUser = _employees.value.find { it.id == task.assignedToId || it.email == task.assignedToId }
                    val recipientEmail = targetUser?.email ?: task.assignedToId
                    val msg = if (status == TaskStatus.APPROVED) "Great job!" else "Please check notes: $reviewerComment"
                    sendNotification(AppNotification(UUID.randomUUID().toString(), recipientEmail, "Task ${status.name}", "${task.title}: $msg", if (status == TaskStatus.APPROVED) NotificationType.TASK_APPROVED else NotificationType.TASK_REJECTED, taskId))
                }
            }
            true
        }
    }

    suspend fun fetchTasksForUser(userId: String, role: UserRole) {
        val targetUser = _employees.value.find { it.id == userId || it.email == userId }
        val targetId = targetUser?.id ?: userId

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("is_manager", role == UserRole.ADMIN || role == UserRole.MANAGER)
        }
        sendPostRequest("get_tasks", json)?.let { res ->
            try {
                val root = JSONObject(res)
                if (root.optString("status") == "success") {
                    val array = root.optJSONArray("tasks")
                    val fetchedTasks = mutableListOf<EmployeeTask>()
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val o = array.getJSONObject(i)
                            val statusStr = o.optString("status", TaskStatus.PENDING.name)
                            fetchedTasks.add(EmployeeTask(
                                id = o.optString("id"),
                                assignedToId = o.optString("assigned_to_id"),
                                assignedById = o.optString("assigned_by_id"),
                                assignedByName = o.optString("assigned_by_name"),
                                title = o.optString("title"),
                                description = o.optString("description"),
                                dueDate = o.optString("due_date"),
                                priority = o.optString("priority", "Normal"),
                                status = try { TaskStatus.valueOf(statusStr) } catch(e: Exception) { TaskStatus.PENDING },
                                completionNotes = o.optString("completion_notes"),
                                attachments = o.optString("attachments", ""),
                                createdAt = o.optString("created_at")
                            ))
                        }
                    }
                    _tasks.value = fetchedTasks
                    saveCachedTasksToFile(fetchedTasks)
                }
            } catch (e: Exception) { Log.e("PGC_DEBUG", "Error parsing tasks", e) }
        }
    }

    suspend fun updateUserRole(userId: String, newRole: UserRole): Boolean {
        // Optimistic UI update
        _employees.update { current ->
            current.map { user -> if (user.id == userId) user.copy(role = newRole) else user }
        }

        val json = JSONObject().apply {
            put("user_id", userId)
            put("new_role", newRole.name)
        }

        return withContext(Dispatchers.IO) {
            // Create pending action for offline capability
            dao.insertSyncAction(buildPendingSyncAction("update_user_role", json.toString()))
            SyncWorker.enqueue(context)

            // Try direct sync for immediate effect
            sendPostRequest("update_user_role", json)

            // Update the stored user profile with the new role
            val user = _employees.value.find { it.id == userId }
            if (user != null) {
                UserSessionControl.updateUserProfile(
                    user.email,
                    user.firstName,
                    "",
                    user.lastName,
                    newRole.name,
                    user.status
                )
            }

            notifyRole(UserRole.ADMIN, "Role Updated", "User ${user?.firstName ?: userId} role changed to ${newRole.name}", NotificationType.ROLE_CHANGED, userId)
            true
        }
    }

    suspend fun toggleUserSuspension(userId: String, suspend: Boolean): Boolean {
        // Optimistic UI update
        _employees.update { current ->
            current.map { user -> if (user.id == userId) user.copy(isSuspended = suspend) else user }
        }

        val json = JSONObject().apply {
            put("user_id", userId)
            put("is_suspended", if (suspend) 1 else 0)
        }

        return withContext(Dispatchers.IO) {
            val localAction = buildPendingSyncAction("update_user_status", json.toString())
            dao.insertSyncAction(localAction)
            SyncWorker.enqueue(context)

            sendPostRequest("update_user_status", json)

            // Update the session's suspension state
            val user = _employees.value.find { it.id == userId }
            if (user != null) {
                if (suspend) UserSessionControl.suspendUser(user.email)
                else UserSessionControl.unsuspendUser(user.email)
            }

            notifyRole(UserRole.ADMIN, "User Suspension Status", "User ${user?.firstName ?: userId} was ${if (suspend) "suspended" else "unsuspended"}.", NotificationType.SYSTEM_ALERT, userId)
            true
        }
    }

    suspend fun saveBusinessTemplate(template: com.melnovo.rs.letter.BusinessTemplate): com.melnovo.rs.letter.BusinessTemplate = withContext(Dispatchers.IO) {
        // A blank id means a new template and gets a fresh UUID. A non-blank id is kept as is.
        val localId = template.id.ifBlank { java.util.UUID.randomUUID().toString() }

        // Only the first IMAGE element counts. An inline "data:" URI is converted to a local copy
        // first. A blank result falls back to the existing headerUri.
        val resolvedHeaderUri = template.headerElements
            .firstOrNull { it.type == ElementType.IMAGE }
            ?.let { element ->
                if (element.content.startsWith("data:")) {
                    convertBase64UriToLocal(element.content, element.id)
                } else {
                    element.content
                }
            }
            ?.takeIf { it.isNotBlank() }
            ?: template.headerUri

        val resolvedFooterUri = template.footerElements
            .firstOrNull { it.type == ElementType.IMAGE }
            ?.let { element ->
                if (element.content.startsWith("data:")) {
                    convertBase64UriToLocal(element.content, element.id)
                } else {
                    element.content
                }
            }
            ?.takeIf { it.isNotBlank() }
            ?: template.footerUri

        // The saved template keeps at most one header and one footer element, an image built from
        // the resolved URI. Other elements are dropped.
        val hdrEl = if (resolvedHeaderUri.isNotBlank()) CanvasElement(type = ElementType.IMAGE, content = resolvedHeaderUri) else null
        val ftrEl = if (resolvedFooterUri.isNotBlank()) CanvasElement(type = ElementType.IMAGE, content = resolvedFooterUri) else null

        val finalTpl = template.copy(
            id = localId,
            headerUri = resolvedHeaderUri,
            footerUri = resolvedFooterUri,
            headerElements = hdrEl?.let { listOf(it) } ?: emptyList(),
            footerElements = ftrEl?.let { listOf(it) } ?: emptyList()
        )

        val jsonData = org.json.JSONObject().apply {
            put("id", localId)
            put("business_name", finalTpl.businessName)
            put("from_address", finalTpl.fromAddress)
            put("header_img_url", finalTpl.headerUri)
            put("footer_img_url", finalTpl.footerUri)
        }

        val actionType = "save_business_template"
        // The action is stored and the worker enqueued before the direct request, so if that
        // request throws, the change is still persisted for the worker.
        val syncAction = buildPendingSyncAction(actionType, jsonData.toString())
        dao.insertSyncAction(syncAction)
        SyncWorker.enqueue(context)

        sendPostRequest("save_business_template", jsonData)
        finalTpl
    }

    suspend fun fetchDailyPosSales(userId: String) {
        withContext(Dispatchers.IO) {
            try {
                val jsonReq = JSONObject().apply { put("employee_id", userId) }
                val response = sendPostRequest("get_pos_sales", jsonReq)
                if (response != null) {
                    val root = JSONObject(response)
                    if (root.optString("status") == "success") {
                        val dataArray = root.optJSONArray("transactions")
                        _posSales.value = parsePosSales(dataArray)
                    }
                }
            } catch (e: Exception) {
                // On any failure, or a non-success status, _posSales keeps its previous list.
                Log.e("PGC_POS", "Failed to fetch POS sales from database", e)
            }
        }
    }

    private fun parsePosSales(jsonArray: JSONArray?): List<PosSaleTransaction> {
        val sales = mutableListOf<PosSaleTransaction>()
        // A new SimpleDateFormat per call, because the class is not thread-safe. Its time zone
        // matches the storage formatter so parsed times line up with stored ones.
        val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).apply {
            timeZone = AppDateUtils.storageFormatter.timeZone
        }
        if (jsonArray == null) return sales
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val itemsList = mutableListOf<PosSaleItem>()
            val itemsArr = obj.optJSONArray("items")
            if (itemsArr != null) {
                for (j in 0 until itemsArr.length()) {
                    val itemObj = itemsArr.getJSONObject(j)
                    // A missing price becomes 0.0 and a missing quantity becomes 1.
                    itemsList.add(PosSaleItem(itemObj.optString("id"), name = itemObj.optString("name"), price = itemObj.optDouble("price", 0.0), quantity = itemObj.optInt("quantity", 1), imageUri = itemObj.optString("image_uri"), barcode = itemObj.optString("barcode")))
                }
            }
            val methodName = obj.optString("payment_method", "CASH")
            // An unknown or misspelled method name falls back to CASH instead of failing the whole
            // list.
            val paymentMethod = try { PosPaymentMethod.valueOf(methodName) } catch (e: Exception) { PosPaymentMethod.CASH }
            val saleDateStr = obj.optString("sale_date")
            // The formatted sale_date takes priority. The numeric "date" is read only when
            // sale_date is blank and is treated as epoch milliseconds, defaulting to now.
            val date = if (saleDateStr.isNotBlank()) {
                // An unparsable sale_date becomes the current time rather than dropping the sale.
                try { formatter.parse(saleDateStr) ?: java.util.Date() } catch (e: Exception) { java.util.Date() }
            } else {
                java.util.Date(obj.optLong("date", System.currentTimeMillis()))
            }
            sales.add(PosSaleTransaction(obj.optString("id"), obj.optString("shipment_id"), obj.optString("employee_id"), paymentMethod, obj.optDouble("total_amount", 0.0), date, items = itemsList))
        }
        return sales
    }

    suspend fun deleteBusinessTemplate(templateId: String): Boolean = withContext(Dispatchers.IO) {
        val jsonData = JSONObject().apply { put("id", templateId) }

        val actionType = "delete_business_template"
        val syncAction = buildPendingSyncAction(actionType, jsonData.toString())
        dao.insertSyncAction(syncAction)
        SyncWorker.enqueue(context)

        sendPostRequest("delete_business_template", jsonData)
        // This always returns true once the action is queued. The direct request's result is not
        // checked.
        return@withContext true
    }

    suspend fun uploadGeneratedLetter(draft: LetterDraft, file: File): GeneratedLetter = withContext(Dispatchers.IO) {
        val localId = java.util.UUID.randomUUID().toString()

        val jsonData = JSONObject().apply {
            put("id", localId)
            put("template_id", draft.template.id)
            put("recipient_name", draft.recipientName)
            put("recipient_address", draft.recipientAddress)
            put("subject", draft.subject)
            put("body_text", draft.bodyText)
            put("templateHeaderUrl", draft.template.headerUri)
            put("templateFooterUrl", draft.template.footerUri)
            // Elements are always sent as an empty JSON array string.
            put("elements_json", "[]")
        }

        val actionType = "save_generated_letter"
        val syncAction = buildPendingSyncAction(actionType, jsonData.toString())
        dao.insertSyncAction(syncAction)
        SyncWorker.enqueue(context)

        // Only this direct request carries the file. The queued sync action holds just the JSON
        // fields.
        val result = sendMultipartPostRequest("save_generated_letter", jsonData, null, file)
        // The letter's id comes from the response, not localId. getString throws if "id" or
        // "pdf_url" is missing, and the action stays queued.
        val json = JSONObject(result)
        val generatedLetter = GeneratedLetter(
            id = json.getString("id"),
            templateId = draft.template.id,
            recipientName = draft.recipientName,
            recipientAddress = draft.recipientAddress,
            subject = draft.subject,
            bodyText = draft.bodyText,
            pdfUrl = json.getString("pdf_url")
        )

        generatedLetter
    }

    suspend fun deleteGeneratedLetter(letterId: String): Boolean = withContext(Dispatchers.IO) {
        val jsonData = JSONObject().apply { put("id", letterId) }

        val actionType = "delete_generated_letter"
        val syncAction = buildPendingSyncAction(actionType, jsonData.toString())
        dao.insertSyncAction(syncAction)
        SyncWorker.enqueue(context)

        sendPostRequest("delete_generated_letter", jsonData)
        return@withContext true
    }

    suspend fun fetchLettersAndTemplates(): Pair<List<com.melnovo.rs.letter.BusinessTemplate>, List<com.melnovo.rs.letter.GeneratedLetter>> = withContext(Dispatchers.IO) {
        val fetchedTemplates = mutableListOf<com.melnovo.rs.letter.BusinessTemplate>()
        val fetchedLetters = mutableListOf<com.melnovo.rs.letter.GeneratedLetter>()
        
        val response = sendPostRequest("fetch_letters_and_templates", JSONObject())
        if (response != null) {
            try {
                val root = JSONObject(response)
                if (root.optString("status") == "success") {
                    // getJSONObject throws if "data" is absent, and the catch below returns empty
                    // lists.
                    val data = root.getJSONObject("data")
                    val tplArray = data.optJSONArray("templates")
                    if (tplArray != null) {
                        for (i in 0 until tplArray.length()) {
                            val obj = tplArray.getJSONObject(i)
                            // The isNull guard is needed because org.json's optString turns a JSON
                            // null into the text "null", which would then pass isNotBlank and
                            // become an image element.
                            val hdr = if (obj.isNull("header_img_url")) "" else obj.optString("header_img_url", "")
                            val ftr = if (obj.isNull("footer_img_url")) "" else obj.optString("footer_img_url", "")
                            
                            val hElements = if (hdr.isNotBlank()) listOf(CanvasElement(type = ElementType.IMAGE, content = hdr)) else emptyList()
                            val fElements = if (ftr.isNotBlank()) listOf(CanvasElement(type = ElementType.IMAGE, content = ftr)) else emptyList()
                            
                            fetchedTemplates.add(
                                com.melnovo.rs.letter.BusinessTemplate(
                                    id = obj.optString("id"),
                                    businessName = if (obj.isNull("business_name")) "" else obj.optString("business_name", ""),
                                    fromAddress = if (obj.isNull("from_address")) "" else obj.optString("from_address", ""),
                                    headerElements = hElements,
                                    footerElements = fElements
                                )
                            )
                        }
                    }
                    val letArray = data.optJSONArray("letters")
                    if (letArray != null) {
                        for (i in 0 until letArray.length()) {
                            val obj = letArray.getJSONObject(i)
                            fetchedLetters.add(
                                com.melnovo.rs.letter.GeneratedLetter(
                                    id = obj.optString("id"),
                                    templateId = if (obj.isNull("template_id")) "" else obj.optString("template_id", ""),
                                    recipientName = if (obj.isNull("recipient_name")) "" else obj.optString("recipient_name", ""),
                                    recipientAddress = if (obj.isNull("recipient_address")) "" else obj.optString("recipient_address", ""),
                                    subject = if (obj.isNull("subject")) "" else obj.optString("subject", ""),
                                    bodyText = if (obj.isNull("body_text")) "" else obj.optString("body_text", ""),
                                    pdfUrl = if (obj.isNull("pdf_url")) "" else obj.optString("pdf_url", ""),
                                    createdAt = if (obj.isNull("created_at")) "" else obj.optString("created_at", "")
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("PGC_LETTERS", "Failed to parse letters and templates", e)
            }
        }
        // A parse error partway through still returns the items read up to that point. A null
        // response returns two empty lists.
        Pair(fetchedTemplates, fetchedLetters)
    }

    /** Fetch work schedule for a user and week from the server */
    suspend fun fetchWorkSchedule(userId: String, weekStartDate: String): WorkSchedule? {
        // The employee list is loaded on first use so the id/email lookup below has data to
        // search.
        if (_employees.value.isEmpty()) {
            fetchAllEmployees()
        }
        // userId may hold either an id or an email. It resolves to the employee id, falling back
        // to the raw value when no employee matches.
        val targetUser = _employees.value.find { it.id == userId || it.email == userId }
        val targetId = targetUser?.id ?: userId

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("week_start_date", weekStartDate)
        }
        return withContext(Dispatchers.IO) {
            val response = sendPostRequest("get_schedule", json)
            response?.let {
                try {
                    val root = JSONObject(it)
                    if (root.optString("status") == "success") {
                        val data = root.optJSONObject("schedule")
                        if (data != null) {
                            val shiftsArray = data.optJSONArray("shifts")
                            val shifts = mutableListOf<WorkShift>()

                            // A missing shifts array gives a schedule with no shifts.
                            shiftsArray?.let { array ->
                                for (i in 0 until array.length()) {
                                    // A non-object element throws here, which discards the whole
                                    // schedule via the catch below.
                                    val sObj = array.getJSONObject(i)
                                    val dayOfWeek = sObj.optString("day_of_week")
                                    val startTime = sObj.optString("start_time")
                                    val endTime = sObj.optString("end_time")
                                    // Only the value 1 marks an off day; a missing field or any
                                    // other value counts as a working day.
                                    val isOffDay = sObj.optInt("is_off_day", 0) == 1
                                    shifts.add(WorkShift(dayOfWeek, startTime, endTime, isOffDay))
                                }
                            }

                            val schedule = WorkSchedule(targetId, weekStartDate, shifts)

                            // Update _currentSchedule ONLY if it is the signed-in current user AND the current week
                            val currentUserEmail = _userProfile.value.email
                            val currentUserObj = _employees.value.find { it.email == currentUserEmail }
                            // If no employee has the signed-in email, this is empty and will not
                            // match any non-empty target id.
                            val currentUserId = currentUserObj?.id ?: ""

                            // Monday of the current week. firstDayOfWeek is set first so that a
                            // Sunday maps back to the preceding Monday rather than forward.
                            val cal = java.util.Calendar.getInstance(java.util.Locale.US)
                            cal.firstDayOfWeek = java.util.Calendar.MONDAY
                            cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
                            // The pattern must match the caller's weekStartDate exactly, because
                            // the two are compared as strings.
                            val currentWeekStart = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(cal.time)

                            if (targetId == currentUserId && weekStartDate == currentWeekStart) {
                                _currentSchedule.value = schedule
                            }
                            return@withContext schedule
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PGC_SCHEDULE_DEBUG", "Error parsing schedule JSON", e)
                }
            }
            // Null when there is no response, the status is not success, the schedule object is
            // missing, or parsing throws.
            null
        }
    }

    /** Save work schedule for a user on the server */
    suspend fun saveWorkSchedule(schedule: WorkSchedule): Boolean {
        if (_employees.value.isEmpty()) {
            fetchAllEmployees()
        }
        val targetUser = _employees.value.find { it.id == schedule.userId || it.email == schedule.userId }
        val targetId = targetUser?.id ?: schedule.userId

        val currentUserEmail = _userProfile.value.email
        val currentUserObj = _employees.value.find { it.email == currentUserEmail }
        val currentUserId = currentUserObj?.id ?: ""

        val cal = java.util.Calendar.getInstance(java.util.Locale.US)
        cal.firstDayOfWeek = java.util.Calendar.MONDAY
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
        val currentWeekStart = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(cal.time)

        val scheduleToSave = WorkSchedule(targetId, schedule.weekStartDate, schedule.shifts)
        // Local state is updated before anything reaches the server.
        if (targetId == currentUserId && scheduleToSave.weekStartDate == currentWeekStart) {
            _currentSchedule.value = scheduleToSave
        }

        val shiftsArray = JSONArray()
        scheduleToSave.shifts.forEach { shift ->
            val obj = JSONObject().apply {
                put("day_of_week", shift.dayOfWeek)
                put("start_time", shift.startTime)
                put("end_time", shift.endTime)
                put("is_off_day", if (shift.isOffDay) 1 else 0)
            }
            shiftsArray.put(obj)
        }

        val json = JSONObject().apply {
            put("user_id", targetId)
            put("week_start_date", scheduleToSave.weekStartDate)
            put("shifts", shiftsArray)
        }
        return withContext(Dispatchers.IO) {
            // The action is stored and the worker enqueued before the direct post. The result is
            // always true, whatever the post returns.
            val entity = buildPendingSyncAction("save_schedule", json.toString())
            dao.insertSyncAction(entity)
            SyncWorker.enqueue(context)
            sendPostRequest("save_schedule", json)
            true
        }
    }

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
                        targetUserId = worker.email,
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

    // ==========================================
    // SESSION INITIALIZATION & CACHING
    // ==========================================

    internal fun checkSession() {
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
            dbId = userObj.optString("id"),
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
                    userEmail = userObj.optString("company_email", ""),
                    streetAddress = userObj.optString("company_street", userObj.optString("company_address", "")),
                    country = userObj.optString("company_country", ""),
                    registrationNumber = userObj.optString("registration_number", ""),
                    taxNumber = userObj.optString("tax_number", ""),
                    city = userObj.optString("company_city", ""),
                    state = userObj.optString("company_state", ""),
                    zipCode = userObj.optString("company_zip", ""),
                    phoneNumber = userObj.optString("company_phone", "")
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
        uploadProfileImage(bitmap)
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
            payloadJson = payloadJson,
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
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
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

    suspend fun fetchAndRefreshData() {
        val currentEmail = _userProfile.value.email
        val normalizedEmail = currentEmail.trim().lowercase(Locale.US)
        if (normalizedEmail.isNotBlank()) {
            // While this account has queued local actions, no fetch happens. The worker is
            // enqueued and the call returns, so server data cannot replace the in-memory lists and
            // cache files before those actions are sent.
            val hasPendingActions = dao.getPendingActionsForOwner(normalizedEmail).isNotEmpty()
            if (hasPendingActions) {
                SyncWorker.enqueue(context)
                return
            }
        }
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val syncKey = syncTimestampKey(currentEmail)
        // A blank email always requests everything with 0, and its cursor is never stored.
        val lastSync = if (currentEmail.isBlank()) 0L else sharedPrefs.getLong(syncKey, 0L)
        val requestData = JSONObject().apply {
            put("last_sync", lastSync)
        }
        val responseString = sendPostRequest("fetch_all", requestData)
        if (responseString != null) {
            try {
                val json = JSONObject(responseString)
                if (json.optString("status") == "success") {
                    // A missing "data" object throws and lands in the catch, so the cursor is not
                    // advanced.
                    val data = json.getJSONObject("data")
                    parseAndStoreData(data)
                    // Only record the sync time when a user is actually signed in.
                    if (currentEmail.isNotBlank()) {
                        // This is written only after parseAndStoreData returns without throwing.
                        // It records device time at completion, not a server value, and the Room
                        // inserts launched there may still be running.
                        sharedPrefs.edit().putLong(syncKey, System.currentTimeMillis()).apply()
                    }
                }
            } catch (e: Exception) {
                Log.e("PGC_PARSE", "Error parsing sync data", e)
            }
        }
    }

    // Per-account key for the delta-sync cursor.
    private fun syncTimestampKey(email: String): String {
        val safeEmail = email.trim().lowercase(Locale.US)
        return "last_sync_timestamp_$safeEmail"
    }

    private fun parseAndStoreData(data: JSONObject) {
        // 1. Parse everything to memory
        val allCustomers = parseCustomers(data.optJSONArray("customers"))
        val allVessels = parseVessels(data.optJSONArray("vessels"))
        val allShipments = parseShipments(data.optJSONArray("shipments"))
        val allItems = parseItems(data.optJSONArray("items"))
        val allPayments = parsePayments(data.optJSONArray("payments"))
        val allTransfers = parseTransfers(data.optJSONArray("transfers"))
        val allFlyers = parseFlyers(data.optJSONArray("flyers"))

        // Parse Manual POS Items
        val manualItems = parseManualPosItems(data.optJSONArray("manual_items"))
        // Unlike fees and prices, these lists are always replaced, even when the server sends an
        // empty or missing array.
        _manualPosItems.value = manualItems
        saveCachedManualItemsToFile(manualItems) // <--- SAVE FOR OFFLINE

        // 2. Update UI Flows
        _flyers.value = allFlyers
        saveCachedFlyersToFile(allFlyers) // <--- SAVE FOR OFFLINE

        _rawItems.value = allItems
        saveCachedItemsToFile(allItems)

        _rawPayments.value = allPayments
        saveCachedPaymentsToFile(allPayments)

        _moneyTransfers.value = allTransfers
        saveCachedTransfersToFile(allTransfers)

        // Parse Company Settings from the 'company_settings' object
        val globalSettingsObj = data.optJSONObject("company_settings")
        if (globalSettingsObj != null) {
            // companyName keeps its current value when the key is absent. Every other field falls
            // back to an empty string, clearing what was there.
            _settings.update { current ->
                current.copy(
                    companyName = globalSettingsObj.optString("company_name", current.companyName),
                    userEmail = globalSettingsObj.optString("company_email", ""),
                    streetAddress = globalSettingsObj.optString("company_street", ""),
                    country = globalSettingsObj.optString("company_country", ""),
                    registrationNumber = globalSettingsObj.optString("registration_number", ""),
                    taxNumber = globalSettingsObj.optString("tax_number", ""),
                    city = globalSettingsObj.optString("company_city", ""),
                    state = globalSettingsObj.optString("company_state", ""),
                    zipCode = globalSettingsObj.optString("company_zip", ""),
                    phoneNumber = globalSettingsObj.optString("company_phone", "")
                )
            }
            // --- SAVE SETTINGS TO LOCAL STORAGE ---
            saveSettingsToPrefs(_settings.value)
        }

        // Parse Transfer Fees
        val fees = parseTransferFees(data.optJSONArray("transfer_fees"))
        // An empty or missing fee list leaves the previous fees and their cache file untouched.
        if(fees.isNotEmpty()) {
            _transferFees.value = fees
            saveCachedTransferFeesToFile(fees) // <--- SAVE TO LOCAL FILE
        }

        val serverPrices = parsePrices(data.optJSONArray("prices"))

        if (serverPrices.isNotEmpty()) {
            // 1. If Server sent prices, use them
            _settings.update { current -> current.copy(presetPrices = serverPrices) }
        } else {
            // 2. If Server sent NOTHING, check if we already have locally saved prices
            val localPrices = loadLocalPresetPrices()
            if (localPrices.isNotEmpty()) {
                _settings.update { current -> current.copy(presetPrices = localPrices) }
            }
        }

        // 3. Update Room Database with Core Entities
        repositoryScope.launch {
            // These writes run in a launched coroutine, so they may finish after this function
            // returns, when the flows above are already updated. Inserts run in order: customers,
            // vessels, shipments.
            dao.insertCustomers(allCustomers.map { CustomerEntity(it.id, it.name, it.email, it.phone, it.address) })
            dao.insertVessels(allVessels.map {
                VesselEntity(it.id, it.type.name, it.bookingNumber, it.trackingNumber, it.originCity, it.originCountry, it.destinationCity, it.destinationCountry, it.shippingDate, it.deliveryDate, it.isTracking, it.createdAt)
            })
            // Nullable shipment fields are stored as 0.0 or "", so null and empty cannot be told
            // apart once read back.
            dao.insertShipments(allShipments.map {
                // --- Handle Null values for Room Entity ---
                ShipmentEntity(
                    it.id,
                    it.vesselId,
                    it.customerId,
                    it.receiverName,
                    it.receiverAddress,
                    it.receiverPhone,
                    it.quotePrice ?: 0.0, // Coalesce Double
                    it.isDelivered,
                    it.sentToPos,
                    it.invoicePdfUrl ?: "", // Coalesce String
                    it.deliveredBy ?: "",   // Coalesce String
                    it.deliveredAt ?: "",   // Coalesce String
                    it.paidInFullDate ?: "",// Coalesce String
                    it.deliverySignatureUrl ?: "", // Coalesce String
                    it.createdAt
                )
            })
        }
    }

    private fun parseCustomers(jsonArray: JSONArray?): List<Customer> {
        val list = ArrayList<Customer>()
        // A missing array yields an empty list. A non-object element makes getJSONObject throw,
        // which aborts the whole parse. Missing fields become "".
        if (jsonArray == null) return list
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(Customer(
                id = obj.optString("id"),
                name = obj.optString("name"),
                email = obj.optString("email"),
                phone = obj.optString("phone"),
                address = obj.optString("address")
            ))
        }
        return list
    }

    private fun parseFlyers(jsonArray: JSONArray?): List<FlyerData> {
        val list = mutableListOf<FlyerData>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // A non-object element throws here and aborts the whole list, unlike missing
                // fields, which fall back to defaults.
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val originCountryCode = j.optString("origin_country_code")
                val destinationCountryCode = j.optString("destination_country_code")
                val flyerDate = j.optString("flyer_date")
                val cargoRate = j.optString("cargo_rate")
                val airRate = j.optString("air_rate")
                val otherInfo = j.optString("other_info")
                val callToAction = j.optString("call_to_action")
                // Flyers without a language or template fall back to "EN" and template 1.
                val language = j.optString("language", "EN")
                val templateId = j.optInt("template_id", 1)
                val createdAtStr = j.optString("created_at")
                // "created_at" must be epoch milliseconds as a numeric string. A missing or
                // non-numeric value becomes the parse time, so it differs on each reload.
                val createdAt = createdAtStr.toLongOrNull() ?: System.currentTimeMillis()
                list.add(
                    FlyerData(
                        id, originCountryCode, destinationCountryCode, flyerDate, cargoRate, airRate,
                        otherInfo, callToAction, language, templateId, createdAt
                    )
                )
            }
        }
        return list
    }

    private fun parseVessels(jsonArray: JSONArray?): List<CargoVessel> {
        val list = mutableListOf<CargoVessel>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                // Case-insensitive match: "airplane" or "Airplane" gives AIRPLANE, and any other
                // value, including a missing key, gives CONTAINER.
                val type = if (j.optString("type", "CONTAINER").equals("AIRPLANE", true)) VesselType.AIRPLANE else VesselType.CONTAINER
                val id = j.optString("id")
                val bookingNumber = j.optString("booking_number")
                val trackingNumber = j.optString("tracking_number", "")
                val originCity = j.optString("origin_city")
                val originCountry = j.optString("origin_country")
                val destinationCity = j.optString("destination_city")
                val destinationCountry = j.optString("destination_country")
                val shippingDate = j.optString("shipping_date")
                // org.json's optString returns the text "null" for a JSON null, so both that and
                // an empty string become a Kotlin null.
                val deliveryDate = j.optString("delivery_date").takeIf { it.isNotEmpty() && it != "null" }
                // Tracking is on when the key is absent; only the value 1 counts as true.
                val isTracking = j.optInt("is_tracking", 1) == 1
                val createdAt = j.optString("created_at", "")
                list.add(
                    CargoVessel(
                        id, type, bookingNumber, trackingNumber, originCity, originCountry,
                        destinationCity, destinationCountry, shippingDate, deliveryDate, isTracking, createdAt
                    )
                )
            }
        }
        return list
    }

    // Also merges each shipment's "scanned_items" list into the scanned items map.
    private fun parseShipments(jsonArray: JSONArray?): List<Shipment> {
        val list = mutableListOf<Shipment>()
        // Starts from the current map, so shipments missing from this array, or sent with blank
        // "scanned_items", keep their earlier scanned sets instead of being cleared.
        val tempScannedItemsMap = _scannedItemsMap.value.toMutableMap()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val scannedStr = j.optString("scanned_items", "")
                if (scannedStr.isNotBlank()) {
                    // Replaces this shipment's set outright. Pieces are not trimmed and duplicates
                    // collapse: "A1,B2,A1" gives {"A1","B2"}, "A1, B2" gives {"A1"," B2"}, and
                    // "A1,,B2" adds an empty string.
                    tempScannedItemsMap[id] = scannedStr.split(",").toSet()
                }
                val vesselId = j.optString("vessel_id")
                val customerId = j.optString("customer_id")
                val receiverName = j.optString("receiver_name")
                val receiverAddress = j.optString("receiver_address")
                val receiverPhone = j.optString("receiver_phone")
                val quotePrice = j.optDouble("quote_price", 0.0)
                // Flags arrive as integers; only 1 counts as true, and a missing key is false.
                val isDelivered = j.optInt("is_delivered", 0) == 1
                val sentToPOS = j.optInt("sent_to_pos", 0) == 1
                val invoicePdfUrl = j.optString("invoice_pdf_url")
                // Same "null"-text filtering as the vessel delivery date.
                val paidInFullDateStr = j.optString("paid_in_full_date").takeIf { it.isNotEmpty() && it != "null" }
                val deliveredBy = j.optString("delivered_by", "")
                val deliveredAt = j.optString("delivered_at", "")
                val createdAt = j.optString("created_at", "")
                list.add(
                    Shipment(
                        id = id,
                        vesselId = vesselId,
                        customerId = customerId,
                        receiverName = receiverName,
                        receiverAddress = receiverAddress,
                        receiverPhone = receiverPhone,
                        quotePrice = quotePrice,
                        isDelivered = isDelivered,
                        invoicePdfUrl = invoicePdfUrl,
                        paidInFullDate = paidInFullDateStr,
                        deliveredBy = deliveredBy,
                        deliveredAt = deliveredAt,
                        createdAt = createdAt,
                        sentToPos = sentToPOS
                    )
                )
            }
        }
        // Published once after the loop, so collectors see one update per parse. If getJSONObject
        // throws partway through, the map is left unchanged.
        _scannedItemsMap.value = tempScannedItemsMap
        return list
    }

    private fun parseItems(jsonArray: JSONArray?): List<QuoteItem> {
        val list = mutableListOf<QuoteItem>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val shipmentId = j.optString("shipment_id")
                val name = j.optString("name")
                val presetPrice = j.optDouble("preset_price", 0.0)
                // A missing quantity counts as one item, not zero.
                val quantity = j.optInt("quantity", 1)
                val customDetail = j.optString("custom_detail")
                val salePrice = j.optDouble("sale_price", 0.0)
                val barcode = j.optString("barcode")
                val imageUri = j.optString("image_uri")
                val isLostStolen = j.optInt("is_lost_stolen", 0) == 1
                val isSold = j.optInt("is_sold", 0) == 1
                val reportedLostBy = j.optString("reported_lost_by", "")
                val reportedLostDate = j.optString("reported_lost_date", "")
                list.add(
                    QuoteItem(
                        id = id,
                        shipmentId = shipmentId,
                        salePrice = salePrice,
                        name = name,
                        presetPrice = presetPrice,
                        quantity = quantity,
                        customDetail = customDetail,
                        barcode = barcode,
                        imageUri = imageUri,
                        isSold = isSold,
                        reportedLostBy = reportedLostBy,
                        isLostStolen = isLostStolen,
                        reportedLostDate = reportedLostDate
                    )
                )
            }
        }
        return list
    }

    private fun parsePayments(jsonArray: JSONArray?): List<Payment> {
        val list = mutableListOf<Payment>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val transactionId = j.optString("transaction_id")
                val shipmentId = j.optString("shipment_id")
                val amount = j.optDouble("amount", 0.0)
                val paymentDate = j.optString("payment_date")
                val recordedBy = j.optString("recorded_by")
                list.add(Payment(transactionId, shipmentId, amount, paymentDate, recordedBy))
            }
        }
        return list
    }

    private fun parseTransfers(jsonArray: JSONArray?): List<MoneyTransfer> {
        val list = mutableListOf<MoneyTransfer>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val statusStr = j.optString("status", "PENDING")
                // valueOf is case-sensitive, so "pending" or an unknown status falls back to
                // PENDING rather than failing the whole list.
                val status = try { TransferStatus.valueOf(statusStr) } catch (e: Exception) { TransferStatus.PENDING }
                val transactionId = j.optString("transaction_id")
                val pickupCode = j.optString("pickup_code")
                val senderName = j.optString("sender_name")
                val senderPhone = j.optString("sender_phone", "")
                val senderLocationId = j.optString("sender_location_id")
                val senderCountry = j.optString("sender_country")
                val senderCity = j.optString("sender_city")
                val receiverName = j.optString("receiver_name")
                val receiverPhone = j.optString("receiver_phone", "")
                val receiverLocationId = j.optString("receiver_location_id")
                val receiverCountry = j.optString("receiver_country")
                val receiverCity = j.optString("receiver_city")
                val amount = j.optDouble("amount", 0.0)
                val initiationDate = j.optString("initiation_date")
                // Blank or missing values become null; unlike the shipment dates, the literal text
                // "null" is kept.
                val pickupDate = j.optString("pickup_date").takeIf { it.isNotBlank() }
                val idVerificationUrl = j.optString("id_verification_url").takeIf { it.isNotBlank() }
                val signatureUrl = j.optString("signature_url").takeIf { it.isNotBlank() }
                // 0.05 is used only when the key is absent. feeAmount and totalPaid default to 0.0
                // on their own and are not computed from the percentage here.
                val feePercentage = j.optDouble("fee_percentage", 0.05)
                val feeAmount = j.optDouble("fee_amount", 0.0)
                val totalPaid = j.optDouble("total_paid", 0.0)
                val initiationDatetime = j.optString("initiation_datetime", "")
                val initiatedByName = j.optString("initiated_by_name", "")
                val initiatedByEmail = j.optString("initiated_by_email", "")
                val initiatedByBadge = j.optString("initiated_by_badge", "")
                val pickupDatetime = j.optString("pickup_datetime", "").takeIf { it.isNotBlank() }
                val processedBy = j.optString("processed_by", "")

                val pickupAgentName = j.optString("pickup_agent_name", "")
                val pickupAgentEmail = j.optString("pickup_agent_email", "")
                val pickupAgentBadge = j.optString("pickup_agent_badge", "")

                val pickupLocationId = j.optString("pickup_location_id", "").takeIf { it.isNotBlank() }
                val pickupCity = j.optString("pickup_city", "")
                val pickupCountry = j.optString("pickup_country", "")

                list.add(
                    MoneyTransfer(
                        transactionId, pickupCode, senderName, senderLocationId, senderCountry, senderCity,
                        receiverName, receiverLocationId, receiverCountry, receiverCity, amount, initiationDate,
                        status, pickupDate, idVerificationUrl, signatureUrl, feePercentage, feeAmount, totalPaid,
                        initiationDatetime, pickupDatetime, processedBy, pickupLocationId, pickupCity, pickupCountry,
                        senderPhone, receiverPhone, initiatedByName, initiatedByBadge, initiatedByEmail,
                        pickupAgentName, pickupAgentBadge, pickupAgentEmail
                    )
                )
            }
        }
        return list
    }

    private fun parsePrices(jsonArray: JSONArray?): List<PresetPrice> {
        val list = mutableListOf<PresetPrice>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                // A missing id becomes 0, so several such rows share the same id.
                list.add(PresetPrice(id = j.optInt("id"), item = j.optString("item"), price = j.optDouble("price", 0.0)))
            }
        }
        return list
    }

    // Saves the customer locally, queues a sync action for it, then posts it right away.
    fun createCustomer(customer: Customer) {
        // Built on the caller's thread, and the same JSON serves both the queued action and the
        // immediate post.
        val customerJson = JSONObject()
        customerJson.put("id", customer.id)
        customerJson.put("name", customer.name)
        customerJson.put("email", customer.email)
        customerJson.put("phone", customer.phone)
        customerJson.put("address", customer.address)

        // Returns to the caller at once; failures inside this coroutine never reach the caller.
        repositoryScope.launch {
            val entity = CustomerEntity(customer.id, customer.name, customer.email, customer.phone, customer.address)
            // The local row and the queued action are stored before the direct post, so the action
            // is already recorded even if the post fails or the process stops mid-request.
            dao.insertCustomer(entity)
            val pendingSyncAction = buildPendingSyncAction("save_customer", customerJson.toString())
            dao.insertSyncAction(pendingSyncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("save_customer", customerJson)
        }
    }

     /**
      * Returns at once; the local write, queued sync action and request all run later on the IO
      * scope, so callers cannot wait for them or see their errors.
      */
     fun toggleShipmentPosStatus(shipmentId: String, sentToPos: Boolean) {
        // 1. Update the local shipment first
          repositoryScope.launch {
            updateLocalShipment(shipmentId) {
                it.copy(sentToPos = sentToPos)
            }
            
            val data = JSONObject().apply {
                put("id", shipmentId)
                // The flag goes out as 1 or 0, not as a JSON boolean.
                put("sent_to_pos", if (sentToPos) 1 else 0)
            }
            // The action is written to the local sync queue and the worker enqueued before the
            // direct request is sent, so the change is recorded even if that request never
            // completes.
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_pos_status", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            // 2. Sync to Cloud
            sendPostRequest("update_shipment_pos_status", data)
        }
    }

     fun updateCustomer(customer: Customer) {
        // 1. Save the customer locally first
          repositoryScope.launch {
            // Arguments are positional, so they must follow the entity's field order.
            dao.insertCustomer(com.melnovo.rs.localdb.CustomerEntity(customer.id, customer.name, customer.email, customer.phone, customer.address))
            
            val data = JSONObject().apply {
                put("id", customer.id)
                put("name", customer.name)
                put("email", customer.email)
                put("phone", customer.phone)
                put("address", customer.address)
            }
            dao.insertSyncAction(buildPendingSyncAction("save_customer", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            // 2. Sync to Cloud
            sendPostRequest("save_customer", data)
        }
    }

   /**
    * Returns true whenever every step finishes; a failure in any step throws instead of returning
    * false.
    */
   suspend fun deleteCustomer(customerId: String): Boolean {
  return  withContext(Dispatchers.IO) {
       
       dao.deleteCustomer(customerId)
        val data = JSONObject().apply { put("id", customerId) }
        dao.insertSyncAction(buildPendingSyncAction("delete_customer", data.toString()))
        com.melnovo.rs.localdb.SyncWorker.enqueue(context)
       sendPostRequest("delete_customer", data)
       
       // Notify Admin when any customer is deleted
        val currentUser = _userProfile.value
        // A missing last name leaves a trailing space that trim removes, e.g. "A " becomes "A"; if
        // both names are blank, the email is used.
        val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
        notifyRole(UserRole.ADMIN, "Customer Deleted", "Customer (ID: $customerId) was permanently deleted by $userName.", NotificationType.SYSTEM_ALERT, customerId)
       
        true
    }
        
    }

    suspend fun deleteShipment(shipmentId: String): Boolean {
        return withContext(Dispatchers.IO) {
            dao.deleteShipment(shipmentId)
            val data = JSONObject().apply { put("id", shipmentId) }
            dao.insertSyncAction(buildPendingSyncAction("delete_shipment", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            sendPostRequest("delete_shipment", data)
            
            // Notify Admin when any shipment is deleted
            val currentUser = _userProfile.value
            val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
            notifyRole(UserRole.ADMIN, "Shipment Deleted", "Shipment (ID: $shipmentId) was deleted by $userName.", NotificationType.SYSTEM_ALERT, shipmentId)
            
            true
        }
    }
    
    suspend fun deleteVessel(vesselId: String): Boolean {
        return withContext(Dispatchers.IO) {
            dao.deleteVessel(vesselId)
            val data = JSONObject().apply { put("id", vesselId) }
            dao.insertSyncAction(buildPendingSyncAction("delete_vessel", data.toString()))
            com.melnovo.rs.localdb.SyncWorker.enqueue(context)
            sendPostRequest("delete_vessel", data)
            
            // Notify Admin when any vessel is deleted
            val currentUser = _userProfile.value
            val userName = "${currentUser.firstName} ${currentUser.lastName}".trim().ifBlank { currentUser.email }
            notifyRole(UserRole.ADMIN, "Vessel Deleted", "A vessel (ID: $vesselId) was deleted by $userName.", NotificationType.VESSEL_DELETED, vesselId)
            
            true
        }
    }
    
    fun saveFlyer(flyer: FlyerData) {
        // update retries its lambda on concurrent writes. An existing id is replaced in place,
        // keeping its position, and a new flyer goes to the front.
        _flyers.update { current ->
            if (current.any { it.id == flyer.id }) {
                current.map { if (it.id == flyer.id) flyer else it }
            } else {
                listOf(flyer) + current
            }
        }
        saveCachedFlyersToFile(_flyers.value)

        val dataJson = JSONObject().apply {
            put("id", flyer.id)
            put("origin_country_code", flyer.originCountryCode)
            put("destination_country_code", flyer.destinationCountryCode)
            put("flyer_date", flyer.date)
            put("cargo_rate", flyer.cargoRate)
            put("air_rate", flyer.airRate)
            put("other_info", flyer.otherInfo)
            put("call_to_action", flyer.callToAction)
            put("language", flyer.language)
            put("template_id", flyer.templateId)
            put("created_at", flyer.createdAt.toString())
        }

        // Write to Room in a coroutine, then sync inside that same coroutine
        repositoryScope.launch {
            val syncAction = buildPendingSyncAction("save_flyer", dataJson.toString())
            // The pending row is stored before the worker is enqueued, so the worker can find it
            // when it runs.
            dao.insertSyncAction(syncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("save_flyer", dataJson)
        }
    }

    fun deleteFlyer(flyerId: String) {
        // An unknown id leaves the list unchanged, but the delete action is still queued and
        // posted.
        _flyers.update { current -> current.filter { it.id != flyerId } }
        saveCachedFlyersToFile(_flyers.value)

        val dataJson = JSONObject().apply {
            put("id", flyerId)
        }

        repositoryScope.launch {
            val syncAction = buildPendingSyncAction("delete_flyer", dataJson.toString())
            dao.insertSyncAction(syncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("delete_flyer", dataJson)
        }
    }

    fun reportItemLost(itemId: String) {
        val user = _userProfile.value
        // Trim drops the lone space when a name part is empty; if both names are empty, the
        // reporter falls back to the email.
        val reporterName = "${user.firstName} ${user.lastName}".trim().ifBlank { user.email }
        val dataJson = JSONObject().apply {
            put("id", itemId)
            put("reported_by", reporterName)
        }

        repositoryScope.launch {
            val action = "report_item_lost"
            // Compute timestamp once so both cached lists use the same value
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val formattedNow = sdf.format(Date())
            // Only the matching id is marked lost; every other item is returned as is.
            _rawItems.update { current ->
                current.map { item ->
                    if (item.id == itemId) {
                        item.copy(
                            isLostStolen = true,
                            reportedLostBy = reporterName,
                            reportedLostDate = formattedNow
                        )
                    } else {
                        item
                    }
                }
            }
            saveCachedItemsToFile(_rawItems.value)
            _manualPosItems.update { current ->
                current.map { item ->
                    if (item.id == itemId) {
                        item.copy(
                            isLostStolen = true,
                            reportedLostBy = reporterName,
                            reportedLostDate = formattedNow
                        )
                    } else {
                        item
                    }
                }
            }
            saveCachedManualItemsToFile(_manualPosItems.value)
            val syncAction = buildPendingSyncAction(action, dataJson.toString())
            dao.insertSyncAction(syncAction)
            SyncWorker.enqueue(context)
            sendPostRequest(action, dataJson)
        }
    }

    fun requestMissingItemApproval(
        shipmentId: String,
        itemId: String,
        itemName: String,
        requesterLocationId: String?,
        agentAccesses: List<AgentLocationAccess>
    ) {
        repositoryScope.launch {
            // Approvers are chosen from the cached employee list, so load it first when it is
            // empty; otherwise nobody would be notified.
            if (_employees.value.isEmpty()) fetchAllEmployees()
            
            val requester = _userProfile.value
            // Falls back to the email when both names are blank, e.g. "" and "" give " ", which
            // trims to "", so the email is used.
            val requesterName = "${requester.firstName} ${requester.lastName}".trim().ifBlank { requester.email }
            val requesterEmail = requester.email
            
            // Notify admins and managers that have global access or access to the requester's location
            val eligibleApprovers = _employees.value.filter { account ->
                account.role == UserRole.ADMIN || account.role == UserRole.MANAGER
            }.filter { approver ->
                val approverAccess = agentAccesses.find { it.userId == approver.id || it.userEmail == approver.email }
                (approverAccess?.hasGlobalAccess == true) || 
                (approverAccess?.locationId == requesterLocationId && requesterLocationId != null)
            }
            
            // An approver with no matching access record is skipped. When requesterLocationId is
            // null, only approvers with global access qualify. With no eligible approvers, no
            // notifications are sent, but the request document below is still written.
            eligibleApprovers.forEach { approver ->
                val notification = AppNotification(
                    id = UUID.randomUUID().toString(),
                    targetUserId = approver.email,
                    title = "Missing Item Request",
                    message = "$requesterName requests permission to mark '$itemName' as missing for shipment $shipmentId.",
                    type = NotificationType.SYSTEM_ALERT,
                    relatedId = "MISSING:$shipmentId:$itemId:$requesterEmail"
                )
                sendNotification(notification)
            }

            // Notifications go out before this write. A thrown error is only logged, so
            // notifications already sent stay sent.
            try {
                val db = FirebaseFirestore.getInstance()
                // A null location is stored as an empty string. The timestamp is set by the
                // server, not the device clock.
                val requestData = hashMapOf(
                    "shipmentId" to shipmentId,
                    "itemId" to itemId,
                    "itemName" to itemName,
                    "requesterEmail" to requesterEmail,
                    "requesterName" to requesterName,
                    "locationId" to (requesterLocationId ?: ""),
                    "status" to "PENDING",
                    "timestamp" to FieldValue.serverTimestamp()
                )
                // One request document per shipment item; a new request replaces the previous one
                db.collection("missing_requests").document("${shipmentId}_${itemId}").set(requestData)
            } catch (e: Exception) {
                Log.e("PGC_DELIVERY", "Failed to create Firestore missing request", e)
            }
        }
    }

    /**
     * Only vessel fields are sent; the vessel's items are added to the local cache only.
     */
    fun createVessel(vessel: CargoVessel) {
        val json = JSONObject().apply {
            put("id", vessel.id)
            put("type", vessel.type.name)
            put("booking_number", vessel.bookingNumber)
            put("tracking_number", vessel.trackingNumber)
            put("origin_city", vessel.originCity)
            put("origin_country", vessel.originCountry)
            put("destination_city", vessel.destinationCity)
            put("destination_country", vessel.destinationCountry)
            put("shipping_date", vessel.shippingDate)
        }
        
        repositoryScope.launch {
            // Appends without removing entries that have the same id, so creating the same vessel
            // twice caches its items twice.
            _rawItems.update { items -> items + vessel.items }
            saveCachedItemsToFile(_rawItems.value)

            // Local vessel row, then the pending "save_vessel" action and the direct request.
            CreateVesselAction(vessel, this@ShippingRepository, json)()
        }
    }

    fun updateVesselTrackingNumber(vesselId: String, trackingNumber: String) {
        // An unknown vessel id returns without changing the cache or sending anything.
        val vessel = getVesselById(vesselId) ?: return
        val json = JSONObject().apply {
            put("id", vessel.id)
            put("type", vessel.type.name)
            put("booking_number", vessel.bookingNumber)
            put("tracking_number", trackingNumber)
            put("origin_city", vessel.originCity)
            put("origin_country", vessel.originCountry)
            put("destination_city", vessel.destinationCity)
            put("destination_country", vessel.destinationCountry)
            put("shipping_date", vessel.shippingDate)
        }
        
        repositoryScope.launch {
            // Every cached item of this vessel is replaced by the vessel's own item list with the
            // new tracking number. Cached items missing from vessel.items are dropped.
            _rawItems.update { items ->
                items.filterNot { it.vesselId == vessel.id } + vessel.items.map { it.copy(trackingNumber = trackingNumber) }
            }
            saveCachedItemsToFile(_rawItems.value)

            // Local vessel row with the new number, then the pending action and the direct request.
            updateVesselTrackingNumber(vessel, trackingNumber, json)
        }
    }

    fun reportItemFound(itemId: String) {
        val json = JSONObject().apply { put("id", itemId) }
        
        repositoryScope.launch {
            // Clears the missing-item report and any approval state so the item counts as present
            // again.
            _rawItems.update { items -> items.map { if (it.id == itemId) it.copy(reportedLocationId = "", isAwaitingApproval = false, approvalStatus = "") else it } }
            saveCachedItemsToFile(_rawItems.value)

            // POS items match on their own id or on originalItemId, so copies made from the
            // reported item are cleared as well.
            _manualPosItems.update { items -> items.map { 
                if (it.id == itemId || it.originalItemId == itemId) {
                    it.copy(reportedLocationId = "", approvalStatus = "", isAwaitingApproval = false)
                } else it
            }}
            saveCachedManualItemsToFile(_manualPosItems.value)

            dao.insertSyncAction(buildPendingSyncAction("report_item_found", json.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("report_item_found", json)
        }
    }

    /** Like reportItemFound, for an item reported lost or stolen: clears the report; true when the server answered. */
    suspend fun recoverLostItem(item: PosSaleItem): Boolean = withContext(Dispatchers.IO) {
        val itemId = item.originalItemId ?: item.id
        val json = JSONObject().apply { put("id", itemId) }
        _rawItems.update { items -> items.map { if (it.id == itemId) it.copy(isLostStolen = false, reportedLostBy = "", reportedLostDate = "") else it } }
        saveCachedItemsToFile(_rawItems.value)
        _manualPosItems.update { items -> items.map { if (it.id == itemId || it.originalItemId == itemId) it.copy(isLostStolen = false, reportedLostBy = "", reportedLostDate = "") else it } }
        saveCachedManualItemsToFile(_manualPosItems.value)
        dao.insertSyncAction(buildPendingSyncAction("report_item_found", json.toString()))
        SyncWorker.enqueue(context)
        sendPostRequest("report_item_found", json) != null
    }

    /**
     * Items are not part of the payload; they only enter the local cache with customer and vessel
     * data applied.
     */
    fun addShipmentToCustomerAndVessel(customerId: String, shipment: Shipment): Job {
        val json = JSONObject().apply {
            put("id", shipment.id)
            put("vessel_id", shipment.vesselId)
            put("customer_id", customerId)
            put("receiver_name", shipment.receiverName)
            put("receiver_address", shipment.receiverAddress)
            put("receiver_phone", shipment.receiverPhone)
            put("quote_price", shipment.quotePrice)
        }
        
        return repositoryScope.launch {
            // If the vessel is not cached, each item keeps its own tracking number and destination
            // city.
            val itemsForShipment = shipment.items.map { item ->
                val vessel = vessels.value.find { it.id == shipment.vesselId }
                item.copy(
                    customerId = customerId, customerName = shipment.receiverName, isPaid = shipment.isPaidInFull,
                    trackingNumber = vessel?.trackingNumber ?: item.trackingNumber, destinationCity = vessel?.destinationCity ?: item.destinationCity
                )
            }
            _rawItems.update { items -> items + itemsForShipment }
            saveCachedItemsToFile(_rawItems.value)

            // Local shipment row, then the pending "save_shipment" action and the direct request.
            AddShipmentToCustomerAndVesselAction(shipment, customerId, this@ShippingRepository, json)()
        }
    }

    /**
     * Saves every shipment in [updated] that is not stored yet (CreateShipmentScreen adds one to
     * its customer), and returns once they are saved locally and sent.
     */
    suspend fun updateCustomers(updated: List<Customer>) {
        val known = customers.value.flatMap { it.shipments }.map { it.id }.toSet()
        updated.forEach { customer ->
            customer.shipments.filter { it.id !in known }.forEach { addShipmentToCustomerAndVessel(customer.id, it).join() }
        }
    }

    fun addItemToShipment(shipmentId: String, customerId: String, item: QuoteItem): QuoteItem {
        repositoryScope.launch {
            val payload = JSONObject().apply {
                put("id", item.id)
                put("shipment_id", shipmentId)
                put("name", item.name)
                put("preset_price", item.presetPrice)
                put("sale_price", item.salePrice)
                put("quantity", item.quantity)
                put("custom_detail", item.customDetail)
                put("barcode", item.barcode)
                val rawUri = item.imageUri
                if (!rawUri.isNullOrBlank()) {
                    // Local images are sent inline as Base64; remote URIs are sent as-is
                    if (rawUri.startsWith("content://") || rawUri.startsWith("file://")) {
                        // If the local image can't be read or encoded, the raw URI string is sent
                        // instead.
                        val base64 = uriStringToBase64(rawUri)
                        if (base64 != null) {
                            put("image_base64", base64)
                            put("image_uri", "")
                        } else {
                            put("image_uri", rawUri)
                        }
                    } else {
                        put("image_uri", rawUri)
                    }
                }
            }

            // Update local state immediately
            _rawItems.update { old ->
                if (old.any { it.id == item.id }) {
                    old.map { if (it.id == item.id) item.copy(shipmentId = shipmentId) else it }
                } else {
                    old + item.copy(shipmentId = shipmentId)
                }
            }
            // The file is written from the flow's current value, after the update has applied.
            saveCachedItemsToFile(_rawItems.value)

            // Queue the operation for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("save_item", payload.toString()))
            SyncWorker.enqueue(context)

            // Also attempt an immediate sync; the result is ignored
            sendPostRequest("save_item", payload)
        }
        // Returns the item as passed, without the shipmentId copy stored locally, and before the
        // launched work has run.
        return item
    }

    /** Reads raw bytes from a content:// URI and returns a Base64 string — no resizing. */
    private fun uriStringToRawBase64(uriString: String): String? {
        return try {
            val uri = Uri.parse(uriString)
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            bytes?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) }
        } catch (e: Exception) {
            android.util.Log.e("PGC_IMG_UPLOAD", "Failed to encode raw URI to Base64", e)
            null
        }
    }

    /** Downsamples the image to at most 800px per side and returns it as a Base64 JPEG. */
    internal fun uriStringToBase64(uriString: String): String? {
        return try {
            val uri = Uri.parse(uriString)
            val inputStream = context.contentResolver.openInputStream(uri)
            val bytes = inputStream?.readBytes()
            inputStream?.close()
            if (bytes != null) {
                // A bounds-only decode reads the width and height without allocating pixels, so
                // the sample size can be chosen before the full decode.
                val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                var sampleSize = 1
                // Doubles the sample size until both sides fit within 800px, e.g. 3000x2000 goes 1
                // → 2 → 4, which gives 750x500.
                while (options.outWidth / sampleSize > 800 || options.outHeight / sampleSize > 800) {
                    sampleSize *= 2
                }
                val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }
                // An image that does not decode gives null, so the caller keeps its URL.
                val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
                val out = java.io.ByteArrayOutputStream()
                // JPEG quality 50 trades detail for a smaller inline payload.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, out)
                android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
            } else null
        } catch (e: Exception) {
            android.util.Log.e("PGC_IMG_UPLOAD", "Failed to convert URI to Base64", e)
            null
        }
    }

    fun deleteItemFromShipment(shipmentId: String, itemId: String) {
        val payload = JSONObject().apply {
            put("id", itemId)
        }

        // Update local state immediately
        repositoryScope.launch {
            _rawItems.update { old -> old.filter { it.id != itemId } }
            saveCachedItemsToFile(_rawItems.value)

            // Queue the delete for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("delete_item", payload.toString()))
            SyncWorker.enqueue(context)

            // Immediate attempt; the result is ignored
            sendPostRequest("delete_item", payload)
        }
    }

    fun addPaymentToShipment(shipmentId: String, amount: Double, recordedBy: String) {
        // The date uses day-month-year with US digits, whatever the device locale.
        val dateString = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())
        // One id is shared by the local Payment and the payload, so both records name the same
        // transaction.
        val paymentId = UUID.randomUUID().toString()

        val payload = JSONObject().apply {
            put("transaction_id", paymentId)
            put("shipment_id", shipmentId)
            put("amount", amount)
            put("payment_date", dateString)
            put("recorded_by", recordedBy)
        }

        // Update local state immediately
        repositoryScope.launch {
            _rawPayments.update { old ->
                old + Payment(paymentId, shipmentId, amount, dateString, recordedBy)
            }
            saveCachedPaymentsToFile(_rawPayments.value)

            // Queue the payment for the SyncWorker
            dao.insertSyncAction(buildPendingSyncAction("save_payment", payload.toString()))
            SyncWorker.enqueue(context)

            // Immediate attempt; the result is ignored
            sendPostRequest("save_payment", payload)
            // The amount prints through Double's toString, so 12.5 reads as "$12.5".
            notifyRole(UserRole.ADMIN, "Payment Received", "\$${amount} was collected for shipment $shipmentId by $recordedBy.", NotificationType.SYSTEM_ALERT, shipmentId)
        }
    }

    /**
     * Updates a shipment's quote price:
     * - updates local DB immediately,
     * - queues sync and attempts to POST to server,
     * - notifies Admin of the change.
     */
    fun updateShipmentQuote(shipmentId: String, newQuote: Double) {
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("quote_price", newQuote)
        }
        repositoryScope.launch {
            // Optimistic local update
            updateLocalShipment(shipmentId) { shipment -> shipment.copy(quotePrice = newQuote) }
            // The sync action is stored before the direct POST, so the change stays queued
            // whatever the POST does.
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_quote", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_quote", payload)

            val userProfile = _userProfile.value
            // For example, "Ana" and "" join to "Ana " and trim to "Ana". If both names are blank,
            // the email is used.
            val displayName = listOf(userProfile.firstName, userProfile.lastName)
                .joinToString(" ")
                .trim()
                .ifBlank { userProfile.email }
            notifyRole(
                UserRole.ADMIN,
                "Shipment Quote Updated",
                "The quote for shipment $shipmentId was manually adjusted to $$newQuote by $displayName.",
                NotificationType.SHIPMENT_UPDATED,
                shipmentId
            )
        }
    }

    fun updateShipmentReceiver(shipmentId: String, newName: String, newAddress: String) {
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("receiver_name", newName)
            put("receiver_address", newAddress)
        }
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { shipment ->
                shipment.copy(receiverName = newName, receiverAddress = newAddress)
            }
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_receiver", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_receiver", payload)
        }
    }

    fun updateShipmentVessel(shipmentId: String, newVesselId: String) {
        // Read before launching. An unknown id returns early, so nothing is updated, queued or
        // sent.
        val current = getShipmentById(shipmentId) ?: return
        // The payload carries the other fields as read now, since "save_shipment" sends the whole
        // record, not just the vessel.
        val payload = JSONObject().apply {
            put("id", shipmentId)
            put("vessel_id", newVesselId)
            put("customer_id", current.customerId)
            put("receiver_name", current.receiverName)
            put("receiver_address", current.receiverAddress)
            put("receiver_phone", current.receiverPhone)
            put("quote_price", current.quotePrice)
        }
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { shipment ->
                shipment.copy(vesselId = newVesselId)
            }
            dao.insertSyncAction(buildPendingSyncAction("save_shipment", payload.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("save_shipment", payload)
        }
    }

    fun queueInvoiceUpload(shipmentId: String, file: File) {
        repositoryScope.launch {
            // The server response is discarded here.
            uploadInvoicePdf(shipmentId, file)
        }
    }

    /**
     * Uploads an invoice PDF for a shipment. Runs on IO dispatcher.
     * Returns the server response.
     */
    suspend fun uploadInvoicePdf(shipmentId: String, file: File): String? = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("shipment_id", shipmentId)
            put("file_name", file.name)
            // The whole file is read into memory. Base64 grows it by 4/3, so 3 MB becomes 4 MB.
            // NO_WRAP keeps line breaks out of the JSON string.
            put("file_data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        }
        sendPostRequest("upload_invoice", payload)
    }

    suspend fun getPdfFileForViewing(url: String, shipmentId: String): File? {
        // Only remote URLs are fetched, and local content or file URIs give null.
        if (url.startsWith("content://") || url.startsWith("file://")) return null
        return withContext(Dispatchers.IO) {
            getPdfFileForViewingImpl(shipmentId, url)
        }
    }

    fun updateShipmentInvoiceUrl(shipmentId: String, url: String) {
        val jsonData = JSONObject().apply {
            put("id", shipmentId)
            put("invoice_pdf_url", url)
        }
        // The pending sync action is stored and the worker enqueued before the direct request, so
        // the change stays recorded whatever that request returns.
        repositoryScope.launch {
            updateLocalShipment(shipmentId) { it.copy(invoicePdfUrl = url) }
            dao.insertSyncAction(buildPendingSyncAction("update_shipment_doc", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("update_shipment_doc", jsonData)
        }
    }

    internal suspend fun updateLocalShipment(shipmentId: String, updateOp: (Shipment) -> Shipment) {
        // An unknown id leaves the local table untouched, but the caller still queues and sends
        // the sync action.
        val shipment = getShipmentById(shipmentId) ?: return
        val updated = updateOp(shipment)
        // Null fields are stored as 0.0 or an empty string, so they read back non-null.
        dao.insertShipments(listOf(ShipmentEntity(updated.id, updated.vesselId, updated.customerId, updated.receiverName, updated.receiverAddress, updated.receiverPhone, updated.quotePrice ?: 0.0, updated.isDelivered, updated.sentToPos, updated.invoicePdfUrl ?: "", updated.deliveredBy ?: "", updated.deliveredAt ?: "", updated.paidInFullDate ?: "", updated.deliverySignatureUrl ?: "", updated.createdAt)))
    }

    suspend fun fetchTransferOnline(codeOrId: String, isCode: Boolean): MoneyTransfer? = withContext(Dispatchers.IO) {
        try {
            val jsonData = JSONObject()
            if (isCode) jsonData.put("pickup_code", codeOrId) else jsonData.put("transaction_id", codeOrId)
            // No response, a non-success status and any exception all return null, so callers
            // cannot tell them apart.
            val result = sendPostRequest("get_transfer", jsonData) ?: return@withContext null
            val response = JSONObject(result)
            if (response.optString("status") == "success") {
                val t = response.optJSONObject("transfer") ?: return@withContext null
                // An absent or unknown status becomes PENDING instead of failing the whole fetch.
                val remoteStatus = try {
                    TransferStatus.valueOf(t.optString("status", "PENDING"))
                } catch (e: Exception) {
                    TransferStatus.PENDING
                }
                val fetchedTransfer = MoneyTransfer(
                    transactionId = t.optString("transaction_id"),
                    pickupCode = t.optString("pickup_code"),
                    senderName = t.optString("sender_name"),
                    senderLocationId = t.optString("sender_location_id", ""),
                    senderCountry = t.optString("sender_country"),
                    senderCity = t.optString("sender_city"),
                    receiverName = t.optString("receiver_name"),
                    receiverLocationId = t.optString("receiver_location_id", ""),
                    receiverCountry = t.optString("receiver_country"),
                    receiverCity = t.optString("receiver_city"),
                    amount = t.optDouble("amount", 0.0),
                    initiationDate = t.optString("initiation_date"),
                    status = remoteStatus,
                    pickupDate = t.optString("pickup_date").takeIf { it.isNotBlank() },
                    idVerificationUrl = t.optString("id_verification_url").takeIf { it.isNotBlank() },
                    signatureUrl = t.optString("signature_url").takeIf { it.isNotBlank() },
                    feePercentage = t.optDouble("fee_percentage", 0.05),
                    feeAmount = t.optDouble("fee_amount", 0.0),
                    totalPaid = t.optDouble("total_paid", 0.0),
                    initiationDateTime = t.optString("initiation_datetime", ""),
                    pickupDateTime = t.optString("pickup_datetime", "").takeIf { it.isNotBlank() },
                    processedBy = t.optString("processed_by", ""),
                    pickupLocationId = t.optString("pickup_location_id", "").takeIf { it.isNotBlank() },
                    pickupCity = t.optString("pickup_city", ""),
                    pickupCountry = t.optString("pickup_country", ""),
                    senderPhone = t.optString("sender_phone", ""),
                    receiverPhone = t.optString("receiver_phone", ""),
                    initiatedByName = t.optString("initiated_by_name", ""),
                    initiatedByBadge = t.optString("initiated_by_badge", ""),
                    initiatedByEmail = t.optString("initiated_by_email", ""),
                    pickupAgentName = t.optString("pickup_agent_name", ""),
                    pickupAgentBadge = t.optString("pickup_agent_badge", ""),
                    pickupAgentEmail = t.optString("pickup_agent_email", "")
                )
                
                // update retries its lambda if the value changes concurrently, so the lambda must
                // stay free of side effects.
                _moneyTransfers.update { current ->
                    val existingIndex = current.indexOfFirst { it.transactionId == fetchedTransfer.transactionId }
                    if (existingIndex != -1) {
                        val existingTransfer = current[existingIndex]
                        // A server copy whose status is missing or unrecognised also arrives here
                        // as PENDING, so it can never move a finished local transfer back to
                        // pending.
                        if ((existingTransfer.status == TransferStatus.COMPLETED || existingTransfer.status == TransferStatus.CANCELED) && fetchedTransfer.status == TransferStatus.PENDING) {
                            // DO NOT overwrite local COMPLETED/CANCELED with PENDING state from server
                            current
                        } else {
                            // Merge with existing local data if server returns null or empty strings
                            val mergedTransfer = fetchedTransfer.copy(
                                idVerificationUrl = if (fetchedTransfer.idVerificationUrl.isNullOrBlank()) existingTransfer.idVerificationUrl?.takeIf { it.isNotBlank() } ?: fetchedTransfer.idVerificationUrl else fetchedTransfer.idVerificationUrl,
                                signatureUrl = if (fetchedTransfer.signatureUrl.isNullOrBlank()) existingTransfer.signatureUrl?.takeIf { it.isNotBlank() } ?: fetchedTransfer.signatureUrl else fetchedTransfer.signatureUrl
                            )
                            // Every entry with this transaction id is replaced, not only the first
                            // one found above.
                            current.map { if (it.transactionId == fetchedTransfer.transactionId) mergedTransfer else it }
                        }
                    } else {
                        // Transfers not yet cached are put at the front of the list.
                        listOf(fetchedTransfer) + current
                    }
                }
                // This writes the whole list as it stands after the update, including changes
                // other coroutines made to the flow meanwhile.
                saveCachedTransfersToFile(_moneyTransfers.value)
                // Callers get the server's transfer as parsed, even when the cached list kept the
                // local entry or merged the URLs into it.
                fetchedTransfer
            } else null
        } catch (e: Exception) {
            Log.e("PGC_TRANSFERS", "Failed to fetch transfer online", e)
            null
        }
    }

    fun createMoneyTransfer(transfer: MoneyTransfer) {
        val jsonData = JSONObject().apply {
            put("transaction_id", transfer.transactionId)
            put("pickup_code", transfer.pickupCode)
            put("sender_name", transfer.senderName)
            put("sender_phone", transfer.senderPhone)
            // Null location IDs are sent as empty strings. Status is always sent as PENDING,
            // whatever transfer.status holds.
            put("sender_location_id", transfer.senderLocationId ?: "")
            put("sender_country", transfer.senderCountry)
            put("sender_city", transfer.senderCity)
            put("receiver_name", transfer.receiverName)
            put("receiver_phone", transfer.receiverPhone)
            put("receiver_location_id", transfer.receiverLocationId ?: "")
            put("receiver_country", transfer.receiverCountry)
            put("receiver_city", transfer.receiverCity)
            put("amount", transfer.amount)
            put("initiation_date", transfer.initiationDate)
            put("initiation_datetime", transfer.initiationDateTime)
            put("fee_percentage", transfer.feePercentage)
            put("fee_amount", transfer.feeAmount)
            put("total_paid", transfer.totalPaid)
            put("status", "PENDING")
        }

        // Optimistic UI
        repositoryScope.launch {
            // update retries its lambda on contention, so appends from concurrent coroutines are
            // not lost.
            _moneyTransfers.update { currentList ->
                currentList + transfer
            }
            saveCachedTransfersToFile(_moneyTransfers.value)

            // Offline-first: queue for background sync
            dao.insertSyncAction(buildPendingSyncAction("create_transfer", jsonData.toString()))
            // Enqueued only after the insert, so the worker finds the queued action.
            SyncWorker.enqueue(context)

            // Direct attempt (fast path when online)
            sendPostRequest("create_transfer", jsonData)
        }
    }

    fun completeTransfer(transactionId: String, idUrl: String, sigUrl: String, processedBy: String = "", pickupLocationId: String = "", pickupCity: String = "", pickupCountry: String = "") {
        val nowDate = Date()
        // Both strings come from one Date, so pickup_date and pickup_datetime never disagree.
        // Locale.US keeps the digits ASCII whatever the device locale.
        val pickupDateStr = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(nowDate)
        val pickupDateTimeStr = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(nowDate)

        // Resolve the processing agent (name, badge, email)
        val currentUser = _userProfile.value
        // The name falls back from processedBy to the profile's full name, then to its email. The
        // same value fills both processedBy and pickupAgentName.
        val finalProcessedBy = processedBy.ifBlank { currentUser.fullName.ifBlank { currentUser.email } }
        val agentBadge = currentUser.badgeNumber
        val agentEmail = currentUser.email

        // Unlike create and cancel, this update and the cache write run on the calling thread
        // before the launch, so the list shows the transfer as completed as soon as this call
        // returns.
        _moneyTransfers.update { currentList ->
            currentList.map {
                if (it.transactionId == transactionId) {
                    it.copy(
                        status = TransferStatus.COMPLETED,
                        pickupDate = pickupDateStr,
                        idVerificationUrl = idUrl,
                        signatureUrl = sigUrl,
                        pickupDateTime = pickupDateTimeStr,
                        processedBy = finalProcessedBy,
                        pickupLocationId = pickupLocationId.ifBlank { null },
                        pickupCity = pickupCity,
                        pickupCountry = pickupCountry,
                        pickupAgentName = finalProcessedBy,
                        pickupAgentBadge = agentBadge,
                        pickupAgentEmail = agentEmail
                    )
                } else it
            }
        }
        saveCachedTransfersToFile(_moneyTransfers.value)

        repositoryScope.launch {
            val jsonData = JSONObject().apply {
                put("transaction_id", transactionId)
                put("status", "COMPLETED")
                put("pickup_date", pickupDateStr)
                put("pickup_datetime", pickupDateTimeStr)
                put("processed_by", finalProcessedBy)
                // Sent as given, even when blank, while the local copy stores a blank ID as null.
                put("pickup_location_id", pickupLocationId)
                put("pickup_city", pickupCity)
                put("pickup_country", pickupCountry)

                // ── ID Photo ────────────────────────────────────────────────
                // If it's still a local file/content URI, encode it as Base64
                // Otherwise send the URL as it is.
                if (idUrl.startsWith("file://") || idUrl.startsWith("content://")) {
                    // If encoding returns null, the local URI itself is sent as
                    // id_verification_url.
                    val idBase64 = uriStringToBase64(idUrl)
                    if (idBase64 != null) {
                        put("id_base64", idBase64)
                        put("id_verification_url", "") // Clear the URL; the image goes as Base64
                    } else {
                        put("id_verification_url", idUrl)
                    }
                } else {
                    put("id_verification_url", idUrl)
                }

                // ── Signature ───────────────────────────────────────────────
                // Same — encode if local, send the URL otherwise
                if (sigUrl.startsWith("file://") || sigUrl.startsWith("content://")) {
                    // The signature uses uriStringToRawBase64 and the ID photo uses
                    // uriStringToBase64. On null, the URI is sent unchanged.
                    val sigBase64 = uriStringToRawBase64(sigUrl) // raw base64
                    if (sigBase64 != null) {
                        put("signature_base64", sigBase64)
                        put("signature_url", "") // Clear the URL; the image goes as Base64
                    } else {
                        put("signature_url", sigUrl)
                    }
                } else {
                    put("signature_url", sigUrl)
                }
            }

            // 1. Queue for background sync (offline fallback)
            dao.insertSyncAction(buildPendingSyncAction("update_transfer_status", jsonData.toString()))
            SyncWorker.enqueue(context)

            // 2. Try direct attempt (fast path when online)
            val response = sendPostRequest("update_transfer_status", jsonData)

            // 3. If instant success, refresh the transfer from the server
            if (response != null) {
                try {
                    val jsonRes = JSONObject(response)
                    // Only an explicit "success" status triggers the refresh. A null response, any
                    // other status or unparseable JSON leaves the local copy as it is.
                    if (jsonRes.optString("status") == "success") {
                        fetchTransferOnline(transactionId, isCode = false)
                    }
                } catch (_: Exception) {
                    // Ignore unparseable responses
                }
            }
        }
    }

    fun cancelTransfer(transactionId: String) {
        // Only Admins can cancel transfers
        if (_userProfile.value.role != UserRole.ADMIN) {
            // A non-admin call ends here with no local change, no queued action and no request.
            Log.w("RS_TRANSFER", "Blocked non-admin cancellation attempt for $transactionId")
            return
        }
        val jsonData = JSONObject().apply {
            put("transaction_id", transactionId)
            put("status", "CANCELED")
        }
        // Optimistic UI
        repositoryScope.launch {
            _moneyTransfers.update { currentList ->
                currentList.map {
                    if (it.transactionId == transactionId) {
                        it.copy(status = TransferStatus.CANCELED)
                    } else it
                }
            }
            saveCachedTransfersToFile(_moneyTransfers.value)

            // Offline-first: queue for background sync
            dao.insertSyncAction(buildPendingSyncAction("update_transfer_status", jsonData.toString()))
            SyncWorker.enqueue(context)

            // Direct attempt (fast path when online)
            sendPostRequest("update_transfer_status", jsonData)
        }
    }

    // ==========================================
    // 🌟 MONEY TRANSFER LOGIC
    // ==========================================

    suspend fun deleteTransferPermanently(transactionId: String): Boolean = withContext(Dispatchers.IO) {
        val profile = _userProfile.value
        // Non-admins get false without any request being sent.
        if (profile.role != UserRole.ADMIN) {
            Log.w("RS_TRANSFER", "Blocked non-admin permanent delete attempt for $transactionId")
            return@withContext false
        }

        val jsonData = org.json.JSONObject().apply { put("transaction_id", transactionId) }
        // A null response counts as failure.
        val response = sendPostRequest("delete_transfer_permanently", jsonData) ?: return@withContext false

        return@withContext try {
            val json = org.json.JSONObject(response)
            if (json.optString("status") == "success") {
                // The list and the file cache change only on a "success" status; any other status
                // or an unparsable body returns false and leaves both untouched.
                _moneyTransfers.update { list -> list.filter { it.transactionId != transactionId } }
                saveCachedTransfersToFile(_moneyTransfers.value)
                true
            } else {
                Log.e("RS_TRANSFER", "Permanent delete failed for $transactionId: ${json.optString("message", "Unknown server error")}")
                false
            }
        } catch (e: Exception) {
            Log.e("RS_TRANSFER", "Unable to parse permanent delete response", e)
            false
        }
    }

    // ==========================================
    // 🌟 MOBILE DELIVERY LOGIC
    // ==========================================

    fun completeShipmentDelivery(shipmentId: String, idUrl: String, itemsUrl: String, sigUrl: String) {
        val profile = _userProfile.value
        // Trimming makes two empty names blank, so the email is used instead.
        val deliveryUserName = "${profile.firstName} ${profile.lastName}".trim().takeIf { it.isNotBlank() } ?: profile.email
        val dateStr = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(Date())

        // Hack: Combine photo URLs into invoiceUrl
        val invoiceHack = "ID-Verified: $idUrl, Items: $itemsUrl, Sig: $sigUrl"

        val jsonData = JSONObject().apply {
            put("id", shipmentId)
            put("is_delivered", 1)
            put("delivered_by", deliveryUserName)
            put("delivered_at", dateStr)
            // Each photo field is added only when its conversion returns non-null.
            uriStringToBase64(idUrl)?.let { put("delivery_id_base64", it) }
            uriStringToBase64(itemsUrl)?.let { put("items_photo_base64", it) }
            uriStringToBase64(sigUrl)?.let { put("signature_base64", it) }
        }

        repositoryScope.launch {
            // The local record is marked delivered before any network call, using the same name
            // and time that are sent.
            updateLocalShipment(shipmentId) {
                it.copy(isDelivered = true, invoicePdfUrl = invoiceHack, deliveredBy = deliveryUserName, deliveredAt = dateStr)
            }

            // The sync action is stored and the worker enqueued before the direct POST, so a
            // queued copy exists whatever that POST returns; its result is ignored here.
            dao.insertSyncAction(buildPendingSyncAction("complete_delivery", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("complete_delivery", jsonData)

            notifyRole(UserRole.ADMIN, "Delivery Confirmed", "Shipment $shipmentId has been successfully delivered by $deliveryUserName.", NotificationType.DELIVERY_CONFIRMED, shipmentId)
        }
    }

    fun syncScannedItems(shipmentId: String, scannedIds: Set<String>) {
        val strIds = scannedIds.joinToString(",")
        // This replaces the whole set for the shipment rather than merging, so the server gets the
        // full list each time.
        _scannedItemsMap.update { it.toMutableMap().apply { put(shipmentId, scannedIds) } }
        val jsonData = JSONObject().apply { put("shipment_id", shipmentId); put("scanned_items", strIds) }
        repositoryScope.launch {
            dao.insertSyncAction(buildPendingSyncAction("sync_scanned_items", jsonData.toString()))
            SyncWorker.enqueue(context)
            sendPostRequest("sync_scanned_items", jsonData)
        }
    }

    // --- HELPER: Get Customer by ID ---
     fun getCustomerByIdFlow(customerId: String): StateFlow<Customer?> {
        // Every call builds a new StateFlow. It holds null until the first emission and whenever
        // no customer has this ID.
        return customers.map { list -> list.find { it.id == customerId } }
            .stateIn(repositoryScope, SharingStarted.Lazily, null)
    }

     fun getVesselById(vesselId: String): CargoVessel? {
        // Reads a snapshot of the current list, so later updates are not seen by the caller.
        return vessels.value.find { it.id == vesselId }
    }

     fun getShipmentById(shipmentId: String): Shipment? {
        // Flatten the list of lists to find the shipment
        return customers.value.flatMap { it.shipments }.find { it.id == shipmentId }
    }

     fun getPendingTransferByCode(code: String): MoneyTransfer? {
        return _moneyTransfers.value.find {
            // The code match ignores case, and only PENDING transfers count, so a code already
            // used returns null.
            it.pickupCode.equals(code, ignoreCase = true) && it.status == TransferStatus.PENDING
        }
    }

     fun getTransferById(id: String): MoneyTransfer? {
        return _moneyTransfers.value.find { it.transactionId == id }
    }

     fun savePosSale(transaction: com.melnovo.rs.operations.pos.PosSaleTransaction) {
        // The newest sale goes first, so the list stays newest-first.
        _posSales.update { currentSales -> listOf(transaction) + currentSales }

        // The payload is built on the calling thread, before the launch, so it reflects the
        // transaction as passed in.
        val jsonPayload = JSONObject().apply {
            put("id", transaction.id)
            put("shipment_id", transaction.shipmentId)
            put("employee_id", transaction.employeeId)
            put("payment_method", transaction.paymentMethod.name)
            put("total_amount", transaction.totalAmount)
            put("date", transaction.date.time)

            val jsonItems = JSONArray()
            transaction.items.forEach { item ->
                jsonItems.put(JSONObject().apply {
                    put("id", item.id)
                    // JSONObject.put with null removes the key, so missing values are sent as ""
                    // to keep every key present.
                    put("original_item_id", item.originalItemId ?: "")
                    put("name", item.name)
                    put("price", item.price)
                    put("quantity", item.quantity)
                    // Local content/file images are embedded as base64; other references are sent as-is.
                    val imageRef = item.imageUri
                    // image_uri is always written. It is "" when no image exists or when the image
                    // was embedded as base64.
                    if (!imageRef.isNullOrBlank()) {
                        if (imageRef.startsWith("content://") || imageRef.startsWith("file://")) {
                            val base64 = uriStringToBase64(imageRef)
                            if (base64 != null) {
                                put("image_base64", base64)
                                put("image_uri", "")
                            } else {
                                put("image_uri", imageRef)
                            }
                        } else {
                            put("image_uri", imageRef)
                        }
                    } else {
                        put("image_uri", "")
                    }
                    put("barcode", item.barcode ?: "")
                })
            }
            put("items", jsonItems)
        }

        repositoryScope.launch {
            try {
                // --- UPDATE CATALOG QUANTITIES (NOT JUST UI) ---
                _rawItems.update { currentList ->
                    currentList.map { item ->
                        val isSold = transaction.items.any { it.originalItemId == item.id }

                        // Flag catalog items that were sold in this transaction
                        if (isSold) item.copy(isSold = true) else item
                    }
                }

                // A catalog item matches on originalItemId or on barcode. find takes only the
                // first sold line that matches.
                _manualPosItems.update { currentList ->
                    currentList.map { catalogItem ->
                        // Find if this item exists in the recent POS sale
                        val soldItem = transaction.items.find {
                            (it.originalItemId != null && it.originalItemId == catalogItem.id) ||
                                    (it.barcode != null && it.barcode == catalogItem.barcode)
                        }

                        if (soldItem != null) {
                            // Deduct the sold quantity from the catalog stock
                            // (Preserves existing discrepancies!)
                            val newStock = maxOf(0, catalogItem.stock - soldItem.quantity)
                            catalogItem.copy(stock = newStock)
                        } else {
                            catalogItem
                        }
                    }
                }

                // Save the updated catalog to disk
                saveCachedManualItemsToFile(_manualPosItems.value)

                // Queue for background cloud sync
                val action = buildPendingSyncAction("save_pos_sale", jsonPayload.toString())
                // The action is stored and the worker enqueued before the direct send, so a
                // failure in that send still leaves the sale queued.
                dao.insertSyncAction(action)
                SyncWorker.enqueue(context)

                // Also try to send immediately
                sendPostRequest("save_pos_sale", jsonPayload)
            } catch (e: Exception) {
                // Any failure is only logged. The in-memory sale added above stays in place.
                Log.e("PGC_POS", "Failed to queue POS sale", e)
            }
        }
    }

    // --- HELPERS & INTERNAL FAN-OUTS ---

    /**
     * Builds the company settings from SharedPreferences.
     */
    private fun loadLocalSettings(): CompanySettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Preset prices live as a JSON string under their own key, not as separate preference
        // fields.
        val savedPrices = loadLocalPresetPrices(prefs)
        return CompanySettings(
            companyName = prefs.getString("global_company_name", "Example Freight") ?: "Example Freight",
            streetAddress = prefs.getString("global_street", "") ?: "",
            city = prefs.getString("global_city", "") ?: "",
            state = prefs.getString("global_state", "") ?: "",
            zipCode = prefs.getString("global_zip", "") ?: "",
            phoneNumber = prefs.getString("global_phone", "") ?: "",
            userEmail = prefs.getString("global_email", "") ?: "",
            country = prefs.getString("global_country", "") ?: "",
            registrationNumber = prefs.getString("global_registration_number", "") ?: "",
            taxNumber = prefs.getString("global_tax_number", "") ?: "",
            labelPrinterName = prefs.getString("label_printer_name", null),
            labelPrinterMac = prefs.getString("label_printer_mac", null),
            receiptPrinterName = prefs.getString("receipt_printer_name", null),
            receiptPrinterMac = prefs.getString("receipt_printer_mac", null),
            invoicePrinterName = prefs.getString("invoice_printer_name", null),
            invoicePrinterMac = prefs.getString("invoice_printer_mac", null),
            presetPrices = savedPrices
        )
    }

    /**
     * Persists the current global company settings to SharedPreferences.
     */
    private fun saveSettingsToPrefs(settings: CompanySettings) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("global_company_name", settings.companyName)
            putString("global_street", settings.streetAddress)
            putString("global_city", settings.city)
            putString("global_state", settings.state)
            putString("global_zip", settings.zipCode)
            putString("global_phone", settings.phoneNumber)
            putString("global_email", settings.userEmail)
            putString("global_country", settings.country)
            putString("global_registration_number", settings.registrationNumber)
            putString("global_tax_number", settings.taxNumber)
            // apply() writes in the background. Printer fields and preset prices are not written
            // here; they are saved by their own methods.
            apply()
        }
    }

    /**
     * Load preset prices from SharedPreferences so they appear instantly on launch.
     */
    private fun loadLocalPresetPrices(prefs: SharedPreferences? = null): List<PresetPrice> {
        val sharedPrefs = prefs ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields an empty list.
        val jsonStr = sharedPrefs.getString(KEY_PRESET_PRICES, null) ?: return emptyList()
        val result = mutableListOf<PresetPrice>()
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                result.add(PresetPrice(
                    id = obj.optInt("id", 0),
                    item = obj.optString("item"),
                    price = obj.optDouble("price", 0.0)
                ))
            }
        } catch (e: Exception) { Log.e("PGC_SETTINGS", "Failed to parse local preset prices", e) }
        // On a parse error, the entries read before the bad element are still returned.
        return result
    }

    /**
     * Persists printer configurations to the local store and the settings flow.
     */
    fun updatePrinterConfiguration(
        labelPrinterName: String?, labelPrinterMac: String?,
        receiptPrinterName: String?, receiptPrinterMac: String?,
        invoicePrinterName: String?, invoicePrinterMac: String?
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("label_printer_name", labelPrinterName)
            putString("label_printer_mac", labelPrinterMac)
            putString("receipt_printer_name", receiptPrinterName)
            putString("receipt_printer_mac", receiptPrinterMac)
            putString("invoice_printer_name", invoicePrinterName)
            putString("invoice_printer_mac", invoicePrinterMac)
            apply()
        }

        // The settings flow is updated after the prefs edit, so the refresh below sees the new
        // printers.
        _settings.update { current ->
            current.copy(
                labelPrinterName = labelPrinterName,
                labelPrinterMac = labelPrinterMac,
                receiptPrinterName = receiptPrinterName,
                receiptPrinterMac = receiptPrinterMac,
                invoicePrinterName = invoicePrinterName,
                invoicePrinterMac = invoicePrinterMac
            )
        }
        // Connections are refreshed from the updated settings value.
        PrinterManager.refreshConnections(_settings.value)
    }

    fun updatePresetPrices(prices: List<PresetPrice>) {
        // Memory is updated first, so the new prices show even if saving or the push fails.
        _settings.update { current -> current.copy(presetPrices = prices) }
        // Persist locally so prices survive app restarts
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val arr = org.json.JSONArray()
            for (p in prices) {
                arr.put(org.json.JSONObject().apply {
                    put("id", p.id)
                    put("item", p.item)
                    put("price", p.price)
                })
            }
            // The whole list replaces the stored JSON. An empty list stores "[]".
            prefs.edit().putString(KEY_PRESET_PRICES, arr.toString()).apply()
        } catch (e: Exception) {
            Log.e("PGC_SETTINGS", "Failed to save preset prices locally", e)
        }
        repositoryScope.launch {
            try {
                // The push runs off the caller's thread. A failure is only logged, and the local
                // copy remains.
                syncPresetPrices(prices)
            } catch(e: Exception) { Log.e("PGC_SETTINGS", "Network push failed, prices will sync via offline queue", e) }
        }
    }

    fun updateCompanyDetails(
        name: String,
        street: String,
        city: String,
        state: String,
        zip: String,
        country: String,
        phone: String,
        email: String,
        registrationNumber: String,
        taxNumber: String
    ) {
        // Retry until the new settings replace the current value atomically
        var oldValue: CompanySettings
        var newValue: CompanySettings
        // compareAndSet succeeds only while the value still equals oldValue. On a concurrent
        // change the copy is rebuilt from the newer value, so fields not passed in here are kept.
        do {
            oldValue = _settings.value
            newValue = oldValue.copy(
                companyName = name,
                userEmail = email,
                streetAddress = street,
                country = country,
                registrationNumber = registrationNumber,
                taxNumber = taxNumber,
                city = city,
                state = state,
                zipCode = zip,
                phoneNumber = phone
            )
        } while (!_settings.compareAndSet(oldValue, newValue))

        // This saves whatever is current after the swap, which can already include a later
        // concurrent update.
        saveSettingsToPrefs(_settings.value)

        val jsonData = JSONObject()
        jsonData.put("company_name", name)
        jsonData.put("street_address", street)
        jsonData.put("city", city)
        jsonData.put("state", state)
        jsonData.put("zip_code", zip)
        jsonData.put("country", country)
        jsonData.put("phone_number", phone)
        jsonData.put("user_email", email)
        jsonData.put("registration_number", registrationNumber)
        jsonData.put("tax_number", taxNumber)

        // Queue the change for background sync, then try to send it right away
        repositoryScope.launch {
            // The pending action is stored before the direct request, so it stays queued even if
            // the request fails.
            val syncAction = buildPendingSyncAction("save_settings", jsonData.toString())
            dao.insertSyncAction(syncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("save_settings", jsonData)
        }
    }

    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun setLoggedIn(context: Context, isLoggedIn: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply()
    }

    /**
     * The label match ignores case, so "Box" matches a preset named "box". If no preset matches,
     * the "Other (Custom)" preset is used, then 0.0. With duplicate labels the first one wins.
     */
    fun getPriceForItemType(itemType: ItemType): Double {
        val targetLabel = itemType.label
        val presets = _settings.value.presetPrices
        val match = presets.find { it.item.equals(targetLabel, ignoreCase = true) }
        if (match != null) {
            return match.price
        }
        val fallback = presets.find { it.item.equals("Other (Custom)", ignoreCase = true) }
        return fallback?.price ?: 0.0
    }

    suspend fun getLocalTrackingEvents(trackingNumber: String): List<TrackingEventData> {
        return withContext(Dispatchers.IO) {
            val entities = dao.getTrackingEvents(trackingNumber)
            val events = entities.map { entity ->
                TrackingEventData(
                    date = entity.date,
                    location = entity.location,
                    description = entity.description,
                    order = entity.eventOrder,
                    containerNumber = entity.containerNumber
                )
            }
            events
        }
    }

    suspend fun fetchServerSideTracking(trackingNumber: String): List<TrackingEventData> {
        return withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject()
                payload.put("tracking_number", trackingNumber)

                val response = sendPostRequest("get_tracking_callback", payload)
                // Only a body that starts with "[" after trimming is parsed. A null or
                // object response gives an empty list.
                if (response != null && response.trim().startsWith("[")) {
                    val array = JSONArray(response)
                    val list = mutableListOf<TrackingEventData>()
                    var i = 0
                    while (i < array.length()) {
                        val obj = array.getJSONObject(i)
                        val evt = TrackingEventData(
                            date = obj.optString("event_date"),
                            location = obj.optString("event_location"),
                            description = obj.optString("event_description"),
                            order = obj.optInt("event_order", 0),
                            containerNumber = obj.optString("container_number")
                        )
                        // optString returns "" for missing keys. An event with neither a
                        // description nor a location is dropped.
                        if (evt.description.isNotEmpty() || evt.location.isNotEmpty()) {
                            list.add(evt)
                        }
                        i++
                    }

                    // A missing event_order counts as 0. The stable sort keeps server order among
                    // ties, so orders 3, 1, 0 become 0, 1, 3.
                    list.sortedBy { it.order }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e("PGC_TRACKING", "Sync Error", e)

                emptyList()
            }
        }
    }

    suspend fun saveTrackingDataToServer(
        vesselId: String,
        trackingNumber: String,
        events: List<TrackingEventData>
    ) {
        withContext(Dispatchers.IO) {
            try {
                // Local events are replaced wholesale, so an empty list leaves none stored for
                // this tracking number.
                dao.deleteTrackingEvents(trackingNumber)
                if (events.isNotEmpty()) {
                    val entities = events.map { evt ->
                        TrackingEventEntity(
                            localId = 0,
                            trackingNumber = trackingNumber,
                            date = evt.date,
                            location = evt.location,
                            description = evt.description,
                            eventOrder = evt.order,
                            containerNumber = evt.containerNumber
                        )
                    }
                    dao.insertTrackingEvents(entities)
                }
                val eventsArray = JSONArray()
                for (evt in events) {
                    val obj = JSONObject()
                    obj.put("event_date", evt.date)
                    obj.put("event_location", evt.location)
                    obj.put("event_description", evt.description)
                    obj.put("event_order", evt.order)
                    obj.put("container_number", evt.containerNumber)
                    eventsArray.put(obj)
                }

                val jsonData = JSONObject()
                jsonData.put("vessel_id", vesselId)
                jsonData.put("tracking_number", trackingNumber)
                jsonData.put("events", eventsArray)

                // Queued before the direct send so the update still reaches the sync queue if the
                // request throws. Exceptions are logged, not rethrown.
                val syncAction = buildPendingSyncAction("update_tracking_events", jsonData.toString())
                dao.insertSyncAction(syncAction)
                SyncWorker.enqueue(context)
                val response = sendPostRequest("update_tracking_events", jsonData)
                if (response != null) {
                    Log.d("PGC_TRACKING", "Server Update Response: $response")
                }
            } catch (e: Exception) {
                Log.e("PGC_TRACKING", "Failed to save tracking data to server", e)
            }
        }
    }

    /**
     * Background trigger point for batch syncing of all saved containers.
     */
    suspend fun syncAllActiveTrackings() {
        withContext(Dispatchers.IO) {

            val activeVessels = vessels.value.filter { vessel ->
                vessel.trackingNumber.isNotBlank() && vessel.isTracking
            }

            activeVessels.forEach { vessel ->
                try {
                    // 1. Fetch from GoComet External API
                    val fetchResult = fetchExternalGoCometTracking(vessel.trackingNumber)
                    val events = fetchResult.first
                    if (events.isNotEmpty()) {
                        // 2. Persist to the server
                        saveTrackingDataToServer(vessel.id, vessel.trackingNumber, events)
                        // Pause before the next vessel
                        delay(2000L)
                    }

                } catch (e: Exception) {
                    Log.e(
                        "PGC_TRACKING",
                        "Error syncing ${vessel.trackingNumber}",
                        e
                    )
                }
            }
        }
    }

    /**
     * HTTP-based GoComet API Tracking
     */
    suspend fun fetchExternalGoCometTracking(trackingId: String): Pair<List<TrackingEventData>, String?> =
        withContext(Dispatchers.IO) {
            // 1. Get the detailed error information
            val response = goCometApiClient.trackContainer(trackingId)

            if (response.success && response.payload != null) {

                val mappedEvents = parseGoCometResponse(trackingId, response.payload)
                if (mappedEvents.isEmpty()) return@withContext Pair(
                    emptyList(),
                    response.statusTxt ?: response.message ?: "Invalid Response Found"
                ) else Pair(mappedEvents, null)

            } else {
                return@withContext Pair(
                    emptyList(),
                    response.statusTxt ?: response.message ?: "Invalid API Key Found"
                )
            }
        }

    private val goCometApiClient = GoCometApiClient()

    /** Maps the tracking API's payload events to tracking events, in their order. */
    internal fun parseGoCometResponse(trackingId: String, payload: JSONObject): List<TrackingEventData> {
        val events = payload.optJSONArray("events") ?: return emptyList()
        return (0 until events.length()).map { i ->
            val obj = events.getJSONObject(i)
            TrackingEventData(
                date = parseGoCometDate(obj.optString("event_date")).orEmpty(),
                location = obj.optString("event_location"),
                description = obj.optString("event_description"),
                order = obj.optInt("event_order", i),
                containerNumber = obj.optString("container_number", trackingId)
            )
        }.sortedBy { it.order }
    }

    /**
     * Returns the GoComet date string unchanged.
     */
    internal fun parseGoCometDate(rawDate: String?): String? {
        return rawDate
    }

    /**
     * Converts MSC "/Date(millis)/" strings through AppDateUtils; any other input is returned unchanged.
     */
    private fun parseMscDate(rawDate: String): String {
        return try {
            if (rawDate.startsWith("/Date(")) {
                // MSC format: /Date(1711876800000+0000)/
                val regex = Regex("""/Date\((\d+)([+-]\d+)?\)/""")
                val match = regex.find(rawDate)
                if (match != null) {
                    val millis = match.groupValues[1].toLong()
                    val javaDate = java.util.Date(millis)
                    AppDateUtils.formatFromDate(javaDate)
                } else rawDate
            } else {
                rawDate
            }
        } catch (e: Exception) {
            Log.e("PGC_TRACKING", "Date Parse Error: $rawDate", e)
            rawDate
        }
    }

    private fun CustomerEntity.toDomainModel() = Customer(
        id = id,
        name = name,
        email = email,
        phone = phone,
        address = address
    )

    private fun VesselEntity.toDomainModel() = CargoVessel(
        id = id,

        // Unknown type names fall back to CONTAINER
        type = try {
            VesselType.valueOf(type)
        } catch (e: Exception) {
            VesselType.CONTAINER
        },
        bookingNumber = bookingNumber,
        trackingNumber = trackingNumber,
        originCity = originCity,
        originCountry = originCountry,
        destinationCity = destinationCity,
        destinationCountry = destinationCountry,
        shippingDate = shippingDate,
        deliveryDate = deliveryDate,
        isTracking = isTracking,
        createdAt = createdAt
    )

    private fun ShipmentEntity.toDomainModel(
        items: List<QuoteItem>,
        payments: List<Payment>
    ) = Shipment(
        id = id,
        vesselId = vesselId,
        customerId = customerId,
        receiverName = receiverName,
        receiverAddress = receiverAddress,
        receiverPhone = receiverPhone,
        quotePrice = quotePrice,
        isDelivered = isDelivered,
        sentToPos = sentToPos,
        invoicePdfUrl = invoicePdfUrl,
        // Stored as "" when the shipment is not paid in full; only a real date counts.
        paidInFullDate = paidInFullDate.ifBlank { null },
        deliveredBy = deliveredBy,
        deliveredAt = deliveredAt,
        createdAt = createdAt,
        items = items.filter { it.shipmentId == id },
        paymentHistory = payments.filter { it.shipmentId == id }
    )

    // --- Security Methods ---

    fun getLocalLicenseStatus(): LicenseStatus = LicenseStatus.VALID

    suspend fun verifyAndSaveLicense(key: String): Pair<Boolean, String> = Pair(true, "License activated successfully.")
}
