/*
 * Reads a generated letter's PDF, Base64-encodes it and combines it with the draft's fields and a
 * new random id. That payload is queued as a pending sync action, the worker is scheduled, and the
 * payload is also posted directly. Unless an exception occurs, a GeneratedLetter built from the
 * draft is always returned, and only its URL depends on the server reply.
 */
package com.melnovo.rs.shipments

import android.util.Base64
import android.util.Log
import com.melnovo.rs.letter.GeneratedLetter
import com.melnovo.rs.letter.LetterDraft
import com.melnovo.rs.localdb.SyncWorker
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal suspend fun ShippingRepository.uploadGeneratedLetter(file: File, draft: LetterDraft): GeneratedLetter? {
    return try {
        // The whole file is read into memory, and NO_WRAP keeps the encoding on one line.
        val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        // Creating the id here lets the queued action, the direct post and the returned letter
        // share it.
        val id = UUID.randomUUID().toString()
        val data = JSONObject().apply {
            put("id", id)
            // The template_id key carries the draft's businessId.
            put("template_id", draft.businessId)
            put("recipient_name", draft.recipientName)
            put("recipient_address", draft.recipientAddress)
            put("subject", draft.subject)
            put("body_text", draft.bodyText)
            put("pdf_base64", b64)
        }

        val action = buildPendingSyncAction("save_generated_letter", data.toString())
        dao.insertSyncAction(action)
        SyncWorker.enqueue(context)

        val responseString = sendPostRequest("save_generated_letter", data)

        if (responseString != null) {
            val json = JSONObject(responseString)
            if (json.optString("status") == "success") {
                val fileUrl = json.optString("url")
                // The timestamp is the device's current time at return, formatted with Locale.US
                // so the output does not depend on the device language.
                GeneratedLetter(id, draft.businessId, draft.recipientName, draft.recipientAddress, draft.subject, draft.bodyText, fileUrl, SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date()))
            } else {
                // A non-success status or a null reply still yields a letter, only with an empty
                // URL.
                GeneratedLetter(id, draft.businessId, draft.recipientName, draft.recipientAddress, draft.subject, draft.bodyText, "", SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date()))
            }
        } else {
            GeneratedLetter(id, draft.businessId, draft.recipientName, draft.recipientAddress, draft.subject, draft.bodyText, "", SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date()))
        }
    } catch (e: Exception) {
        // Failures such as reading the file or parsing the reply end here, and the caller gets
        // null.
        Log.e("PGC_LETTERS", "PDF Letter Upload queue failed", e)
        null
    }
}
