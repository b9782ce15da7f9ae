package com.melnovo.rs.moneytransfer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Single presentation rule for every transfer date across the agency UI.
 *
 * Stored values may arrive as epoch seconds or milliseconds, ISO strings,
 * or older legacy date strings. The display is always DD-MM-YYYY in UTC,
 * regardless of the device locale.
 */
object MoneyTransferDateFormatter {

    private val neutralZone: TimeZone = TimeZone.getTimeZone("UTC")

    private val inputPatterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
        "dd-MM-yyyy HH:mm:ss",
        "dd-MM-yyyy HH:mm",
        "dd-MM-yyyy",
        "dd/MM/yyyy HH:mm:ss",
        "dd/MM/yyyy HH:mm",
        "dd/MM/yyyy",
        "MM-dd-yyyy HH:mm:ss",
        "MM-dd-yyyy HH:mm",
        "MM-dd-yyyy"
    )

    fun parse(raw: String?): Date? {
        val value = clean(raw) ?: return null

        // 10 digits are epoch seconds, 11 to 13 digits epoch milliseconds.
        value.toLongOrNull()
            ?.takeIf { value.length in 10..13 }
            ?.let { return Date(if (value.length <= 10) it * 1000L else it) }

        // A trailing zone after a time, and any fractional seconds just before it, are removed, and
        // the rest is read as UTC; the year ending a date-only value is not a zone. The offset is
        // not applied, so the shown date is the wall-clock date written in the value.
        val wallClock = stripIsoZone(value)
        // Order matters because parse ignores trailing text. Longer patterns must come first or
        // the time would be lost. Day-first patterns also win over MM-dd-yyyy for ambiguous values
        // like 03-04-yyyy.
        inputPatterns.forEach { pattern ->
            try {
                val date = SimpleDateFormat(pattern, Locale.US).apply {
                    // Non-lenient, so month 13 or day 32 fails and the next pattern is tried,
                    // instead of rolling over.
                    isLenient = false
                    timeZone = neutralZone
                }.parse(wallClock)
                if (date != null) return date
            } catch (e: Exception) {
                Unit
            }
        }
        return null
    }

    fun displayDate(raw: String?, fallback: String = "Non disponible"): String {
        val parsed = parse(raw)
        return if (parsed != null) formatter("dd-MM-yyyy").format(parsed) else cleanFallback(raw, fallback)
    }

    fun displayDateTime(raw: String?, fallback: String = "Non disponible"): String {
        val value = clean(raw)
        val parsed = parse(value)
        if (parsed != null) {
            // A time is shown only when the raw text carries one, so epoch values always display
            // as a date only.
            val pattern = if (value?.contains(Regex("(?:T|\\s)\\d{1,2}:\\d{2}")) == true) {
                "dd-MM-yyyy HH:mm"
            } else {
                "dd-MM-yyyy"
            }
            return formatter(pattern).format(parsed)
        }
        return cleanFallback(raw, fallback)
    }

    fun formatDate(date: Date): String = formatter("dd-MM-yyyy").format(date)

    fun storageDate(date: Date): String = formatter("yyyy-MM-dd").format(date)

    private fun formatter(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = neutralZone
        }

    private fun stripIsoZone(value: String): String =
        value
            .replace(Regex("([T ]\\d{2}:\\d{2}:\\d{2})\\.\\d+(?=Z|[+-]\\d{2}:?\\d{2}$)"), "$1")
            .replace(Regex("(?<=:\\d{2})(Z|[+-]\\d{2}:?\\d{2})$", RegexOption.IGNORE_CASE), "")
            .trim()

    private fun clean(raw: String?): String? =
        raw?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    private fun cleanFallback(raw: String?, fallback: String): String =
        clean(raw) ?: fallback
}
