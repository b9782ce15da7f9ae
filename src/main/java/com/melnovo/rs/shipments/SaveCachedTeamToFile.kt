/*
 * Caches the team roster as a JSON array in cached_team.json under the app's files directory,
 * overwriting the previous copy, with one object per member.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.TeamMember
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

suspend fun saveCachedTeamToFile(team: List<TeamMember>, repository: ShippingRepository) {
    try {
        val jsonArray = JSONArray()
        team.forEach { member ->
            val json = JSONObject().apply {
                put("id", member.id)
                put("name", member.name)
                put("title", member.title)
                put("country", member.country)
                put("image_url", member.imageUrl)
                // Role type is stored by its enum constant name.
                put("role_type", member.roleType.name)
            }
            jsonArray.put(json)
        }
        val cacheFile = File(repository.context.filesDir, "cached_team.json")
        cacheFile.writeText(jsonArray.toString())
    } catch (e: Exception) {
        // A failure is logged with the PGC_TEAM tag and not rethrown, so the caller carries on.
        Log.e("PGC_TEAM", "Failed to cache team", e)
    }
}
