package com.melnovo.rs.shipments

import android.content.Context
import android.util.Log
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.letter.BusinessTemplate
import com.melnovo.rs.letter.CanvasElement
import com.melnovo.rs.letter.ElementType
import com.melnovo.rs.letter.GeneratedLetter
import com.melnovo.rs.letter.LetterDraft
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.operations.pos.PosPaymentMethod
import com.melnovo.rs.operations.pos.PosSaleItem
import com.melnovo.rs.operations.pos.PosSaleTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class ShippingRepository(private val context: Context, private val dao: PgcDao) {

    private val _posSales = MutableStateFlow<List<PosSaleTransaction>>(emptyList())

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

}
