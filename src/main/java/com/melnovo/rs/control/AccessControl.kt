/*
 * Holds the access level of every app permission for each user role and for individual users,
 * mirrored from two Firestore documents into StateFlows, and answers access lookups. init and
 * onLogin call ensureListeners, which attaches snapshot listeners whose callbacks parse document
 * data into _roleAccess and _userOverrides. A listener error clears that listener and schedules a
 * delayed retry. Every lookup checks in this order: ADMIN is granted, then the manager hard-deny
 * list, then a per-email override (where the lookup uses overrides), then the role map, and
 * finally HIDDEN. The update methods change the local flow at once and then write to Firestore in
 * the background.
 */
package com.melnovo.rs.control

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.UserRole
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object AccessControl {
    private const val TAG = "RS_AccessControl"
    private const val COLLECTION_PATH = "settings"
    private const val ROLE_DOCUMENT_PATH = "access_control"
    private const val OVERRIDE_DOCUMENT_PATH = "user_overrides"
    /**
     * Permissions that generateDefaults sets to GRANTED for MANAGER; every other permission starts
     * HIDDEN, and a few are then set explicitly after this set is applied.
     */
    private val managerGrantedPermissions = setOf(
        AppPermission.MANAGE_TEAM_ADD,
        AppPermission.MANAGE_TEAM_EDIT,
        AppPermission.MANAGE_TEAM_DELETE,
        AppPermission.FREIGHT_BOOKING,
        AppPermission.SHIPMENT_TRACKING,
        AppPermission.CUSTOMS_DOCS,
        AppPermission.WAREHOUSE_RECEIPT,
        AppPermission.INVOICE_GENERATION,
        AppPermission.CLIENT_SUPPORT,
        AppPermission.ACCESS_DELIVERY_MANAGEMENT,
        AppPermission.COMPLETE_DELIVERY,
        AppPermission.POS_ADD_MANUAL_ITEM,
        AppPermission.POS_REPORT_LOST,
        AppPermission.POS_CHECKOUT,
        AppPermission.VIEW_OPERATION_HUB,
        AppPermission.VIEW_PAYROLL,
        AppPermission.VIEW_EXPENSES,
        AppPermission.VIEW_ASSETS,
        AppPermission.MENU_TASK_DASHBOARD,
        AppPermission.MENU_SCHEDULE_PLANNER,
        AppPermission.MENU_GENERATOR_HUB,
        AppPermission.MENU_LOCATIONS_MAP,
        AppPermission.MENU_CREATE_LOCATION,
        AppPermission.MENU_LOCATION_REPORTS,
        AppPermission.MENU_PROFILE,
        AppPermission.MENU_SETTINGS,
        AppPermission.NAV_HOME,
        AppPermission.NAV_CUSTOMERS,
        AppPermission.NAV_SCANNER,
        AppPermission.NAV_TRANSFERS,
        AppPermission.NAV_DELIVERY,
        AppPermission.NAV_OPERATION_HUB,
        AppPermission.NAV_PAYROLL,
        AppPermission.NAV_POS,
        AppPermission.HOME_SECTION_FLEET,
        AppPermission.HOME_VESSEL_CARD,
        AppPermission.HOME_ACTION_BOOKING,
        AppPermission.HOME_ACTION_GENERATORS,
        AppPermission.HOME_ACTION_SCHEDULE,
        AppPermission.HOME_ACTION_REPORTS,
        AppPermission.HOME_STAT_DELIVERIES,
        AppPermission.HOME_STAT_EMPLOYEES,
        AppPermission.HOME_STAT_NOTIFICATIONS,
        AppPermission.HOME_STAT_FINANCE,
        AppPermission.HOME_SECTION_SCHEDULE,
        AppPermission.HOME_SECTION_TASKS,
        AppPermission.HOME_TASK_CARD,
        AppPermission.USE_GENERATOR_HUB,
        AppPermission.MANAGE_LOCATIONS,
        AppPermission.HOME_QUOTE_GENERATOR,
        AppPermission.HOME_ACTIVE_SHIPMENTS,
        AppPermission.HOME_BOOK_AND_SHIP,
        AppPermission.HOME_TRANSFER_STATUS,
        AppPermission.HOME_QUICK_TOOLS,
        AppPermission.HOME_MAP,
        AppPermission.HOME_ACTIVITY_FEED,
        AppPermission.VIEW_TASKS,
        AppPermission.MANAGE_TASKS,
        AppPermission.MANAGE_SCHEDULES,
        AppPermission.VIEW_EMPLOYEES,
        AppPermission.VIEW_CUSTOMERS,
        AppPermission.CREATE_CUSTOMER,
        AppPermission.EDIT_CUSTOMERS,
        AppPermission.DELETE_CUSTOMERS,
        AppPermission.VIEW_VESSELS,
        AppPermission.CREATE_VESSEL,
        AppPermission.EDIT_VESSEL,
        AppPermission.DELETE_VESSEL,
        AppPermission.VIEW_SHIPMENTS,
        AppPermission.CREATE_SHIPMENT,
        AppPermission.EDIT_SHIPMENT,
        AppPermission.DELETE_SHIPMENT,
        AppPermission.VIEW_SHIPMENT_ITEMS,
        AppPermission.ADD_SHIPMENT_ITEMS,
        AppPermission.DELETE_SHIPMENT_ITEMS,
        AppPermission.VIEW_INVOICES,
        AppPermission.GENERATE_INVOICE,
        AppPermission.EDIT_SHIPMENT_ITEMS,
        AppPermission.PRINT_LABEL,
        AppPermission.SHARE_MANIFEST,
        AppPermission.VIEW_MONEY_TRANSFERS,
        AppPermission.CANCEL_MONEY_TRANSFER,
        AppPermission.PICKUP_MONEY_TRANSFER,
        AppPermission.PRINT_TRANSFER_RECEIPT,
        AppPermission.CAPTURE_RECEIVER_ID,
        AppPermission.VIEW_MANIFEST_PDF,
        AppPermission.SHARE_MANIFEST_PDF,
        AppPermission.EDIT_SHIPMENT_ITEM,
        AppPermission.PRINT_ITEM_LABEL,
        AppPermission.VIEW_ITEM_IMAGE,
        AppPermission.UPLOAD_ITEM_IMAGE,
        AppPermission.DOWNLOAD_ITEM_IMAGE,
        AppPermission.SEND_MONEY_TRANSFER,
        AppPermission.RECEIVE_MONEY_TRANSFER,
        AppPermission.VIEW_SENDER_RECEIVER,
        AppPermission.EDIT_SENDER_RECEIVER,
        AppPermission.VIEW_VESSEL_TRACKING,
        AppPermission.VIEW_VESSEL_MAP,
        AppPermission.VIEW_LIVE_TRACKING,
        AppPermission.VIEW_VESSEL_STATS,
        AppPermission.VIEW_VESSEL_SHIPMENTS,
        AppPermission.VIEW_SHIPMENT_PREVIEW,
        AppPermission.CONFIG_LIVE_TRACKING,
        AppPermission.VIEW_TEAM_SECTION,
        AppPermission.MONEY_SEND,
        AppPermission.MONEY_PICKUP,
        AppPermission.MONEY_CANCEL,
        AppPermission.GENERATE_FLYER,
        AppPermission.GENERATE_LETTER,
        AppPermission.SETTINGS_COMPANY_INFO,
        AppPermission.SETTINGS_QUOTE_PRICES,
        AppPermission.SETTINGS_LABEL_SIZE,
        AppPermission.SETTINGS_PRINTER_SETUP,
        AppPermission.SETTINGS_APP_LANGUAGE,
        AppPermission.VIEW_APP_ACTIVITY,
        AppPermission.VIEW_USER_ACTIVITY
    )

    /**
     * Seeded from generateDefaults so lookups return answers before the first snapshot arrives;
     * each snapshot or updateAccess call replaces the whole map rather than editing it.
     */
    private val _roleAccess = MutableStateFlow<Map<UserRole, Map<AppPermission, AccessLevel>>>(generateDefaults())
    val roleAccessFlow: StateFlow<Map<UserRole, Map<AppPermission, AccessLevel>>> = _roleAccess.asStateFlow()

    /**
     * Keys are the override document's top-level field names as stored, which may be in either the
     * hashed or the underscore form; findOverride tries both.
     */
    private val _userOverrides = MutableStateFlow<Map<String, Map<AppPermission, AccessLevel>>>(emptyMap())
    val userOverridesFlow: StateFlow<Map<String, Map<AppPermission, AccessLevel>>> = _userOverrides.asStateFlow()

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later retries and
     * background writes can still launch.
     */
    private val accessScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var roleListener: ListenerRegistration? = null
    private var userOverrideListener: ListenerRegistration? = null
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Guards against registering a second auth listener when init is called again; stopListening
     * resets it.
     */
    private var isInitialized = false
    private var restartJob: Job? = null

    @Synchronized
    fun init(context: Context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context)
            }
            ensureListeners()

            if (!isInitialized) {
                val auth = FirebaseAuth.getInstance()
                // Reacts only when a user is present; sign-out does nothing here, so the listeners
                // and the last loaded maps stay in place.
                val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
                    if (firebaseAuth.currentUser != null) {
                        ensureListeners()
                    }
                }
                authStateListener = listener
                auth.addAuthStateListener(listener)
                isInitialized = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to initialize access control", e)
        }
    }

    /**
     * Has the same effect as init without the Firebase setup; because ensureListeners only
     * attaches null listeners, extra calls add nothing.
     */
    fun onLogin() {
        ensureListeners()
    }

    /**
     * Fixed by role alone and not affected by the stored access maps or overrides.
     */
    fun canReviewTasks(role: UserRole): Boolean = role == UserRole.ADMIN || role == UserRole.MANAGER

    /**
     * Builds new mutable maps on each call, so firestoreDefaults and parseRoleSnapshot can change
     * the result without touching shared state. Every role gets an entry for every permission.
     */
    private fun generateDefaults(): MutableMap<UserRole, MutableMap<AppPermission, AccessLevel>> {
        val defaults = mutableMapOf<UserRole, MutableMap<AppPermission, AccessLevel>>()
        defaults[UserRole.ADMIN] =
            AppPermission.values().associateWith { AccessLevel.GRANTED }.toMutableMap()

        val managerPerms = AppPermission.values().associateWith { AccessLevel.HIDDEN }.toMutableMap()
        managerGrantedPermissions.forEach { permission ->
            managerPerms[permission] = AccessLevel.GRANTED
        }
        // These assignments run after the granted set is applied, so they win even if a permission
        // also appears in managerGrantedPermissions.
        managerPerms[AppPermission.MANAGE_USERS] = AccessLevel.VISIBLE_DISABLED
        managerPerms[AppPermission.MANAGE_ACCESS] = AccessLevel.HIDDEN
        managerPerms[AppPermission.MENU_ADMIN_ACCESS] = AccessLevel.HIDDEN
        managerPerms[AppPermission.MENU_USER_MANAGEMENT] = AccessLevel.HIDDEN
        managerPerms[AppPermission.ADMIN_ALL_TRANSFER] = AccessLevel.HIDDEN
        defaults[UserRole.MANAGER] = managerPerms

        // Every permission not named in the two groups below falls through to HIDDEN for agents.
        val agentPerms = AppPermission.values().associateWith { perm ->
            when (perm) {
                AppPermission.HOME_QUOTE_GENERATOR,
                AppPermission.HOME_ACTIVE_SHIPMENTS,
                AppPermission.HOME_BOOK_AND_SHIP,
                AppPermission.HOME_TRANSFER_STATUS,
                AppPermission.HOME_QUICK_TOOLS,
                AppPermission.HOME_MAP,
                AppPermission.HOME_ACTIVITY_FEED,
                AppPermission.VIEW_TASKS,
                AppPermission.VIEW_CUSTOMERS,
                AppPermission.CREATE_CUSTOMER,
                AppPermission.VIEW_VESSELS,
                AppPermission.VIEW_SHIPMENTS,
                AppPermission.CREATE_SHIPMENT,
                AppPermission.EDIT_SHIPMENT,
                AppPermission.VIEW_SHIPMENT_ITEMS,
                AppPermission.ADD_SHIPMENT_ITEMS,
                AppPermission.VIEW_INVOICES,
                AppPermission.GENERATE_INVOICE,
                AppPermission.VIEW_SENDER_RECEIVER,
                AppPermission.ACCESS_DELIVERY_MANAGEMENT,
                AppPermission.COMPLETE_DELIVERY,
                AppPermission.VIEW_MONEY_TRANSFERS,
                AppPermission.MONEY_SEND -> AccessLevel.GRANTED
                // These four are shown to agents but cannot be used.
                AppPermission.EDIT_CUSTOMERS,
                AppPermission.DELETE_SHIPMENT_ITEMS,
                AppPermission.EDIT_SENDER_RECEIVER,
                AppPermission.MONEY_PICKUP -> AccessLevel.VISIBLE_DISABLED
                else -> AccessLevel.HIDDEN
            }
        }.toMutableMap()
        defaults[UserRole.AGENT] = agentPerms

        // USER starts with every permission hidden.
        defaults[UserRole.USER] = AppPermission.values().associateWith { AccessLevel.HIDDEN }.toMutableMap()
        return defaults
    }

    @Synchronized
    private fun ensureListeners() {
        try {
            val db = FirebaseFirestore.getInstance()

            if (roleListener == null) {
                roleListener = db.collection(COLLECTION_PATH)
                    .document(ROLE_DOCUMENT_PATH)
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            Log.e(TAG, "Role snapshot listener failed", error)
                            // Removing and nulling the registration before scheduling the retry
                            // lets ensureListeners see the slot as empty and attach a new
                            // listener.
                            roleListener?.remove()
                            roleListener = null
                            scheduleListenerRestart()
                            return@addSnapshotListener
                        }
                        // A missing document resets the role map to local defaults. Nothing is
                        // written back, so the document stays absent until updateAccess creates
                        // it.
                        if (snapshot != null && snapshot.exists()) {
                            parseRoleSnapshot(snapshot.data)
                        } else {
                            _roleAccess.value = generateDefaults()
                            Log.w(TAG, "Role document missing; using local defaults without auto-sync.")
                        }
                    }
            }

            if (userOverrideListener == null) {
                userOverrideListener = db.collection(COLLECTION_PATH)
                    .document(OVERRIDE_DOCUMENT_PATH)
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            Log.e(TAG, "User override snapshot listener failed", error)
                            userOverrideListener?.remove()
                            userOverrideListener = null
                            scheduleListenerRestart()
                            return@addSnapshotListener
                        }
                        if (snapshot != null && snapshot.exists()) {
                            parseOverridesSnapshot(snapshot.data)
                        } else {
                            // A missing override document clears every user override.
                            _userOverrides.value = emptyMap()
                        }
                    }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error attaching Firestore listeners", e)
            // A failure while attaching, such as Firestore being unavailable, is also retried.
            scheduleListenerRestart()
        }
    }

    // Retries attaching the listeners after a short delay, at most one pending retry at a time.
    private fun scheduleListenerRestart() {
        // If both listeners fail, only one retry is queued. That single retry reattaches both,
        // because each failed listener has already nulled its field.
        if (restartJob?.isActive == true) return
        restartJob = accessScope.launch {
            delay(5_000)
            ensureListeners()
        }
    }

    /**
     * Rebuilds every non-admin role from scratch: each permission starts HIDDEN and the stored
     * entries are layered on top. A permission missing from the document is therefore HIDDEN, not
     * its local default. For example, if the MANAGER map lacks VIEW_TASKS, managers lose it. A
     * role with no map in the document ends up all HIDDEN. A null data map leaves the current
     * state unchanged.
     */
    private fun parseRoleSnapshot(data: Map<String, Any>?) {
        if (data == null) return
        val updated = mutableMapOf<UserRole, Map<AppPermission, AccessLevel>>()

        for (role in UserRole.values()) {
            // ADMIN always takes its defaults (all GRANTED), whatever the document holds for it.
            if (role == UserRole.ADMIN) {
                updated[role] = generateDefaults()[role].orEmpty()
                continue
            }

            val current = mutableMapOf<AppPermission, AccessLevel>()
            for (permission in AppPermission.values()) {
                current[permission] = AccessLevel.HIDDEN
            }

            (data[role.name] as? Map<*, *>)?.forEach { entry ->
                try {
                    // valueOf throws for names not in the enum. The entry is logged and skipped
                    // while the others still apply. For example, "VIEW_TASKS"="GRANTED" applies,
                    // but "OLD_PERM"="GRANTED" or "VIEW_TASKS"="MAYBE" is dropped.
                    val permission = AppPermission.valueOf(entry.key.toString().trim())
                    val level = AccessLevel.valueOf(entry.value.toString().trim())
                    current[permission] = level
                } catch (_: Exception) {
                    Log.w(TAG, "Ignoring unknown access entry '${entry.key}'='${entry.value}'")
                }
            }

            updated[role] = current
        }

        _roleAccess.value = updated
    }

    /**
     * Each top-level field whose value is a map becomes one user's overrides, keyed by the field
     * name exactly as stored. Fields that are not maps are dropped. Invalid entries are skipped
     * without logging, so a user whose entries all fail still gets an empty map.
     */
    private fun parseOverridesSnapshot(data: Map<String, Any>?) {
        if (data == null) {
            _userOverrides.value = emptyMap()
            return
        }
        val newOverrides = mutableMapOf<String, Map<AppPermission, AccessLevel>>()
        data.forEach { (email, value) ->
            if (value is Map<*, *>) {
                val userPerms = mutableMapOf<AppPermission, AccessLevel>()
                value.forEach { (key, entryValue) ->
                    try {
                        val permission = AppPermission.valueOf(key.toString().trim())
                        val level = AccessLevel.valueOf(entryValue.toString().trim())
                        userPerms[permission] = level
                    } catch (_: Exception) {
                    }
                }
                newOverrides[email] = userPerms
            }
        }
        _userOverrides.value = newOverrides
    }

    // Permissions a manager can never get, regardless of stored settings or overrides.
    private fun isHardDenied(role: UserRole, permission: AppPermission): Boolean {
        return role == UserRole.MANAGER &&
            (permission == AppPermission.MANAGE_ACCESS ||
                permission == AppPermission.MENU_ADMIN_ACCESS ||
                permission == AppPermission.MENU_USER_MANAGEMENT ||
                permission == AppPermission.ADMIN_ALL_TRANSFER)
    }

    @Composable
    fun observeAccess(role: UserRole, permission: AppPermission, targetEmail: String? = null): AccessLevel {
        val roleMap by roleAccessFlow.collectAsStateWithLifecycle()
        val overrideMap by userOverridesFlow.collectAsStateWithLifecycle()

        if (role == UserRole.ADMIN) return AccessLevel.GRANTED
        if (isHardDenied(role, permission)) return AccessLevel.HIDDEN

        // Without an explicit target, the signed-in user's email is used. A null or blank email
        // skips overrides entirely.
        val email = targetEmail ?: FirebaseAuth.getInstance().currentUser?.email
        if (!email.isNullOrBlank()) {
            findOverride(overrideMap, email, permission)?.let { return it }
        }

        // A role or permission missing from the map resolves to HIDDEN.
        return roleMap[role]?.get(permission) ?: AccessLevel.HIDDEN
    }

    @Composable
    fun observeRoleAccess(role: UserRole, permission: AppPermission): AccessLevel {
        val roleMap by roleAccessFlow.collectAsStateWithLifecycle()
        if (role == UserRole.ADMIN) return AccessLevel.GRANTED
        if (isHardDenied(role, permission)) return AccessLevel.HIDDEN
        return roleMap[role]?.get(permission) ?: AccessLevel.HIDDEN
    }

    /**
     * Non-composable version of observeAccess that reads the current flow values once, so the
     * caller is not updated when the maps change.
     */
    fun getAccess(role: UserRole, permission: AppPermission, targetEmail: String? = null): AccessLevel {
        if (role == UserRole.ADMIN) return AccessLevel.GRANTED
        if (isHardDenied(role, permission)) return AccessLevel.HIDDEN

        val email = targetEmail ?: FirebaseAuth.getInstance().currentUser?.email
        if (!email.isNullOrBlank()) {
            findOverride(_userOverrides.value, email, permission)?.let { return it }
        }

        return _roleAccess.value[role]?.get(permission) ?: AccessLevel.HIDDEN
    }

    /**
     * VISIBLE_DISABLED and HIDDEN both count as not granted.
     */
    fun isGranted(role: UserRole, permission: AppPermission, targetEmail: String? = null): Boolean {
        return getAccess(role, permission, targetEmail) == AccessLevel.GRANTED
    }

    /**
     * Role-only lookup for non-composable code; overrides are ignored.
     */
    fun getRoleAccess(role: UserRole, permission: AppPermission): AccessLevel {
        if (role == UserRole.ADMIN) return AccessLevel.GRANTED
        if (isHardDenied(role, permission)) return AccessLevel.HIDDEN
        return _roleAccess.value[role]?.get(permission) ?: AccessLevel.HIDDEN
    }

    /**
     * Converts the defaults to enum-name strings for storage and applies one replacement, but only
     * when all three arguments are non-null. For example, (AGENT, EDIT_CUSTOMERS, GRANTED)
     * produces AGENT.EDIT_CUSTOMERS = "GRANTED", and every other entry keeps its default.
     */
    private fun firestoreDefaults(
        overrideRole: UserRole? = null,
        overridePermission: AppPermission? = null,
        overrideLevel: AccessLevel? = null
    ): Map<String, Map<String, String>> {
        val defaults = generateDefaults()
        if (overrideRole != null && overridePermission != null && overrideLevel != null) {
            defaults[overrideRole]?.set(overridePermission, overrideLevel)
        }
        return defaults.entries.associate { (role, perms) ->
            role.name to perms.entries.associate { it.key.name to it.value.name }
        }
    }

    /**
     * Updates the local map first, so the UI changes at once, then writes in the background. The
     * next role snapshot replaces the local map with the parsed document. Write failures are only
     * logged, and the local value stays until a snapshot arrives. Changes for ADMIN are stored,
     * but lookups ignore them.
     */
    fun updateAccess(role: UserRole, permission: AppPermission, level: AccessLevel) {
        val updatedMap = _roleAccess.value.toMutableMap()
        // A role with no map yet starts from all HIDDEN before the single change is applied.
        val specificRoleMap = updatedMap[role]?.toMutableMap()
            ?: AppPermission.values().associateWith { AccessLevel.HIDDEN }.toMutableMap()
        specificRoleMap[permission] = level
        updatedMap[role] = specificRoleMap

        _roleAccess.value = updatedMap

        accessScope.launch {
            try {
                val docRef = FirebaseFirestore.getInstance()
                    .collection(COLLECTION_PATH)
                    .document(ROLE_DOCUMENT_PATH)

                // The document is read first to choose between a single-field update and creating
                // the whole document.
                docRef.get()
                    .addOnSuccessListener { snapshot ->
                        if (snapshot.exists()) {
                            // The dotted path addresses the nested permission field inside the
                            // role's map, so other roles and permissions are not touched.
                            docRef.update("${role.name}.${permission.name}", level.name)
                                .addOnFailureListener { error ->
                                    Log.e(TAG, "Unable to update role permission", error)
                                }
                        } else {
                            // When the document is missing, it is written with every role's
                            // defaults plus this one change, so later partial updates have a full
                            // document to edit.
                            docRef.set(firestoreDefaults(role, permission, level), SetOptions.merge())
                        }
                    }
                    .addOnFailureListener { error ->
                        Log.e(TAG, "Unable to read role access document before update", error)
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to update role access", e)
            }
        }
    }

    // A null level removes the override for this permission.
    fun updateUserOverride(email: String, permission: AppPermission, level: AccessLevel?) {
        // A blank email is ignored both locally and remotely.
        if (email.isBlank()) return
        // New values are always stored under the hashed key. The underscore key is only cleaned up
        // and never written. Setting a level leaves any old underscore entry in place, but
        // findOverride checks the hashed key first, so the new value wins.
        val userKey = stableEmailKey(email)
        val legacyUserKey = legacyEmailKey(email)
        val updatedOverrides = _userOverrides.value.toMutableMap()
        val userPermsMap = updatedOverrides[userKey]?.toMutableMap() ?: mutableMapOf()
        val legacyPermsMap = updatedOverrides[legacyUserKey]?.toMutableMap()

        // A null level removes the permission under both keys, so an older override cannot come
        // back through the fallback lookup.
        if (level == null) {
            userPermsMap.remove(permission)
            legacyPermsMap?.remove(permission)
        } else {
            userPermsMap[permission] = level
        }

        // Users left with no overrides are removed from the local map instead of being kept as
        // empty entries.
        if (userPermsMap.isEmpty()) {
            updatedOverrides.remove(userKey)
        } else {
            updatedOverrides[userKey] = userPermsMap
        }

        if (legacyPermsMap != null) {
            if (legacyPermsMap.isEmpty()) {
                updatedOverrides.remove(legacyUserKey)
            } else {
                updatedOverrides[legacyUserKey] = legacyPermsMap
            }
        }
        _userOverrides.value = updatedOverrides

        accessScope.launch {
            try {
                val docRef = FirebaseFirestore.getInstance()
                    .collection(COLLECTION_PATH)
                    .document(OVERRIDE_DOCUMENT_PATH)

                if (level == null) {
                    // One update deletes the field under both key forms.
                    docRef.update(
                        mapOf(
                            "$userKey.${permission.name}" to FieldValue.delete(),
                            "$legacyUserKey.${permission.name}" to FieldValue.delete()
                        )
                    )
                } else {
                    // Firestore update fails when the document does not exist; the fallback
                    // merge-set creates the nested user map without overwriting other users.
                    docRef.update("$userKey.${permission.name}", level.name)
                        .addOnFailureListener {
                            docRef.set(
                                mapOf(userKey to mapOf(permission.name to level.name)),
                                SetOptions.merge()
                            )
                        }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to update user override", e)
            }
        }
    }

    /**
     * Returns only a stored override for this email, or null. It ignores role, admin status and
     * the hard-deny list.
     */
    fun getSpecificOverride(email: String, permission: AppPermission): AccessLevel? {
        return findOverride(_userOverrides.value, email, permission)
    }

    // Six-digit PIN derived from the current UTC date, so it changes once per day.
    fun getDailySecurityPin(): String {
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val dateStr = formatter.format(Date())
        val salt = "YOUR_SECURITY_SALT"
        val rawValue = (dateStr + salt).hashCode()
        val pinVal = kotlin.math.abs(rawValue % 900000) + 100000
        return pinVal.toString()
    }

    @Synchronized
    fun stopListening() {
        restartJob?.cancel()
        restartJob = null
        roleListener?.remove()
        roleListener = null
        userOverrideListener?.remove()
        userOverrideListener = null
        authStateListener?.let { listener ->
            try {
                FirebaseAuth.getInstance().removeAuthStateListener(listener)
            } catch (_: Exception) {
            }
        }
        authStateListener = null
        isInitialized = false
    }

    // Looks up the hashed key first, then falls back to the older key format.
    private fun findOverride(
        overrides: Map<String, Map<AppPermission, AccessLevel>>,
        email: String,
        permission: AppPermission
    ): AccessLevel? {
        val stableKey = stableEmailKey(email)
        val legacyKey = legacyEmailKey(email)

        overrides[stableKey]?.get(permission)?.let { return it }
        overrides[legacyKey]?.get(permission)?.let { return it }
        return null
    }

    // SHA-256 hex of the trimmed, lower-cased email, prefixed with "u_".
    private fun stableEmailKey(email: String): String {
        val normalized = email.trim().lowercase(Locale.US)
        val bytes = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
        return "u_" + bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    private fun legacyEmailKey(email: String): String {
        return email.replace(".", "_").replace("@", "_")
    }
}
