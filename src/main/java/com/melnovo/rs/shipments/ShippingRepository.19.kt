package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.UserProfile
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.LocalDatabase
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.operations.pos.PosSaleItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShippingRepository(private val context: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later saves, deletes and
     * reports still run on the IO dispatcher.
     */
    private val repositoryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val dao = LocalDatabase.getDatabase(context).pgcDao()

    private val _rawItems = MutableStateFlow<List<QuoteItem>>(emptyList())
    private val _manualPosItems = MutableStateFlow<List<PosSaleItem>>(emptyList())
    private val _userProfile = MutableStateFlow(UserProfile())
    private val _flyers = MutableStateFlow<List<FlyerData>>(emptyList())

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
                            lost = true,
                            reportedBy = reporterName,
                            lostAt = formattedNow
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
                            lost = true,
                            reportedBy = reporterName,
                            lostAt = formattedNow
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
}
