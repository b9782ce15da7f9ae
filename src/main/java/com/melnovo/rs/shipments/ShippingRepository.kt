package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.AppNotification
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.EmployeeTask
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.TeamMember
import com.melnovo.rs.TransferFee
import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserProfile
import com.melnovo.rs.WorkSchedule
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.operations.payroll.PayrollPayment
import com.melnovo.rs.operations.pos.PosSaleItem
import com.melnovo.rs.operations.pos.PosSaleTransaction
import com.melnovo.rs.print.PrinterManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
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
                totalQuotePrice = vShips.sumOf { it.quotePrice ?: 0.0 },
                shipmentCount = vShips.distinctBy { it.customerId }.size,
                itemCount = vShips.sumOf { s -> s.items.sumOf { it.quantity } }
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

    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(emptyList())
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

    private val profileImageCacheDir = File(context.cacheDir, "user_profiles")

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

}
