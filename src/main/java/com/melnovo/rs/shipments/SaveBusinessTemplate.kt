/*
 * Saves a business letter template by building a JSON payload, storing it as a pending sync action
 * for the background worker, and also posting it to the server straight away. Local header and
 * footer images are sent inline as base64, and other values are sent as URLs. The result is the
 * server's copy when it can be found, otherwise the input with its resolved id, or null on any
 * exception.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.letter.BusinessTemplate
import com.melnovo.rs.localdb.SyncWorker
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ShippingRepository.saveBusinessTemplate(template: BusinessTemplate): BusinessTemplate? {
        return withContext(Dispatchers.IO) {
            try {
                // A blank id gets a fresh random UUID, so the queued action, the direct request
                // and the returned copy all carry the same id.
                val actualId = template.id.ifBlank { UUID.randomUUID().toString() }

                val json = JSONObject().apply {
                    put("id", actualId)
                    put("business_name", template.businessName)
                    put("from_address", template.fromAddress)

                    // Local images are sent inline as base64, remote ones as URLs
                    val header = template.headerElements.firstOrNull()?.content
                    // Only the first header element is used. A local URI that fails to encode adds
                    // no header key at all, while any other non-null string, such as an https
                    // link, is sent as header_img_url.
                    if (header != null && (header.startsWith("content://") || header.startsWith("file://"))) {
                        val b64 = uriStringToBase64(header)
                        if (b64 != null) {
                            put("header_base64", b64)
                            put("header_img_base64", b64)
                        }
                    } else if (header != null) {
                        put("header_img_url", header)
                    }

                    val footer = template.footerElements.firstOrNull()?.content
                    if (footer != null && (footer.startsWith("content://") || footer.startsWith("file://"))) {
                        val b64 = uriStringToBase64(footer)
                        if (b64 != null) { put("footer_base64", b64) }
                    } else if (footer != null) {
                        put("footer_img_url", footer)
                    }
                }

                // The action is stored and the worker is enqueued before the direct request, so a
                // null or failed response still leaves the save queued for SyncWorker.
                dao.insertSyncAction(buildPendingSyncAction("save_business_template", json.toString()))
                SyncWorker.enqueue(context)

                val response = sendPostRequest("save_business_template", json)
                if (response != null) {
                    val root = JSONObject(response)
                    if (root.optString("status") == "success") {
                        // On success the server's template_id is used, falling back to the local
                        // id if that key is missing. The template is then reloaded from the first
                        // list returned by fetchLettersAndTemplates, and the result is null if no
                        // entry matches.
                        val serverAssignedId = root.optString("template_id", actualId)
                        fetchLettersAndTemplates().first.find { it.id == serverAssignedId }
                    } else template.copy(id = actualId)
                } else template.copy(id = actualId)
            } catch (e: Exception) {
                Log.e("PGC_LETTERS", "Failed to queue template", e)
                null
            }
        }
    }
