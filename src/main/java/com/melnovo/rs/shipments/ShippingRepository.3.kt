package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.AppNotification
import com.melnovo.rs.NotificationType
import com.melnovo.rs.UserProfile
import com.melnovo.rs.UserRole
import com.melnovo.rs.operations.payroll.PayrollPayment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(private val context: Context) {

    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _userProfile = MutableStateFlow(UserProfile())

    private val _isDataReady = MutableStateFlow(false)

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
                val dUsers = repositoryScope.launch { loadUserRecords() }
                // The profile is captured once before launch, so a later profile change does not
                // reach this load.
                val dRecords = repositoryScope.launch { loadUserRecordsFor(currentProfile) }
                dUsers.join()
                dRecords.join()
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
                val userIdStr = (_userProfile.value.dbId.ifBlank { email }).toString()
                val jobs = listOf(
                    launch { prefetchRoleData(email, role) }, launch { prefetchProfileData(email) },
                    launch { prefetchWeeklyData(email, weekStart) }, launch { prefetchSettingsData() },
                    launch { prefetchUserId(userIdStr) },
                    launch { prefetchMonthlyData(currentMonthYear) },
                    launch { prefetchNotificationData() }
                )
                jobs.joinAll()
            } catch (e: Exception) {
                Log.e("PGC_PREFETCH", "Error prefetching user data", e)
            }
        }
    }

    private val _payrollPayments = MutableStateFlow<List<PayrollPayment>>(emptyList())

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
                                paymentDate = obj.optString("payment_date"),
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

}
