/*
 * Formats an instant as a date and a date-time string in the time zone of an agency, chosen from
 * its city and country names. `now` first resolves a zone id through `resolveTimeZoneId`, which
 * strips accents and lowercases both names before matching them against fixed keywords. Unknown
 * places fall back to UTC. Two formatters then render the same instant in that zone, and the id is
 * returned with the strings.
 */
package com.melnovo.rs.moneytransfer

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MoneyTransferAgencyClock {

    data class Stamp(
        val date: String,
        val dateTime: String,
        val timeZoneId: String
    )

    fun now(
        city: String,
        country: String,
        instant: Date = Date()
    ): Stamp {
        val timeZoneId = resolveTimeZoneId(
            city = city,
            country = country
        )
        val timeZone = TimeZone.getTimeZone(timeZoneId)
        /**
         * New formatters are built on every call, so no SimpleDateFormat instance is shared
         * between calls.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).also {
            it.timeZone = timeZone
        }
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).also {
            it.timeZone = timeZone
        }

        return Stamp(
            date = dateFormat.format(instant),
            dateTime = dateTimeFormat.format(instant),
            timeZoneId = timeZoneId
        )
    }

    fun resolveTimeZoneId(
        city: String,
        country: String
    ): String {
        val normalizedCity = city.normalize()
        val normalizedCountry = country.normalize()

        // City keywords are checked before country keywords, so ("Lubumbashi", "Congo") gives
        // Africa/Lubumbashi rather than Africa/Kinshasa. Matches are substrings, except "rdc" and
        // "drc", which must equal the whole country.
        return when {
            normalizedCity.contains("lubumbashi") || normalizedCity.contains("kolwezi") ->
                "Africa/Lubumbashi"
            normalizedCity.contains("kinshasa") || normalizedCity.contains("matadi") ->
                "Africa/Kinshasa"
            normalizedCity.contains("guangzhou") ->
                "Asia/Shanghai"
            normalizedCity.contains("bruxelles") || normalizedCity.contains("brussels") ->
                "Europe/Brussels"

            normalizedCountry.contains("china") || normalizedCountry.contains("chine") ->
                "Asia/Shanghai"
            normalizedCountry.contains("belgique") || normalizedCountry.contains("belgium") ->
                "Europe/Brussels"
            normalizedCountry.contains("france") ->
                "Europe/Paris"
            normalizedCountry.contains("congo") ||
                normalizedCountry == "rdc" ||
                normalizedCountry == "drc" ->
                "Africa/Kinshasa"

            else -> "UTC"
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * dropped, so " Chiné " becomes "chine".
     */
    private fun String.normalize(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.US)
            .trim()
}
