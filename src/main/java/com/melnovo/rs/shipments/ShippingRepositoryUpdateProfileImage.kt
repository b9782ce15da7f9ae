/*
 * Uploads a bitmap as the profile picture by JPEG-compressing it, Base64-encoding it and posting
 * it directly, with no pending sync action queued. The result is true only when the reply parses
 * as JSON with status "success", and checkSession runs first in that case.
 */
package com.melnovo.rs.shipments

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream

internal suspend fun ShippingRepository.updateProfileImage(bitmap: Bitmap): Boolean {
    return try {
        val baos = ByteArrayOutputStream()
        // Quality 70 on the 0–100 scale gives a smaller payload at some loss of image detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
        val base64Image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        val data = JSONObject().apply {
            put("action", "update_profile_picture")
            put("image_base64", base64Image)
        }
        val responseString = sendPostRequest("update_profile_picture", data)

        // A null reply, any other status, or an exception (including unparseable JSON) all give
        // false.
        if (responseString != null) {
            val json = JSONObject(responseString)
            if (json.optString("status") == "success") {
                checkSession()
                true
            } else {
                false
            }
        } else {
            false
        }
    } catch (e: Exception) {
        Log.e("PGC_DEBUG", "Repo: Exception in updateProfileImage", e)
        false
    }
}
