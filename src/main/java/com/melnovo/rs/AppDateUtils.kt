/*
 * Converts dates between a fixed day-first storage text, an older year-first text and a display
 * text built with the device's default locale. Parsing always goes through the shared US-locale
 * formatters. Display output comes from formatters that are cached per language code and rebuilt
 * when the default language changes. The string conversions fall back to a marker or to the input
 * itself instead of throwing. The formatters and the cache fields are shared mutable state with no
 * locking.
 */
package com.melnovo.rs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AppDateUtils {
    const val STORAGE_PATTERN = "dd-MM-yyyy"
    const val LEGACY_PATTERN = "yyyy-MM-dd"

    /**
     * Lenient, so out-of-range fields roll over instead of failing: 32-01-2024 parses as
     * 01-02-2024.
     */
    val storageFormatter = SimpleDateFormat(STORAGE_PATTERN, Locale.US).apply {
        timeZone = TimeZone.getDefault()
        isLenient = true
    }

    val legacyFormatter = SimpleDateFormat(LEGACY_PATTERN, Locale.US).apply {
        timeZone = TimeZone.getDefault()
        isLenient = true
    }

    private val storageDateTimeFormatter = SimpleDateFormat("$STORAGE_PATTERN HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getDefault()
        isLenient = true
    }

    private val legacyDateTimeFormatter = SimpleDateFormat("$LEGACY_PATTERN HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getDefault()
        isLenient = true
    }

    /**
     * These hold the language codes the cached display formatters were built for. A mismatch with
     * the current default language forces a rebuild.
     */
    private var cachedLanguage: String = ""
    private var cachedDateTimeLanguage: String = ""
    private var cachedDisplayFormatter: SimpleDateFormat? = null
    private var cachedDisplayDateTimeFormatter: SimpleDateFormat? = null

    /**
     * The display pattern equals STORAGE_PATTERN; only the locale differs. The formatter is
     * rebuilt only when the language code changes, so a change of country alone keeps the old
     * instance.
     */
    fun getDisplayFormatter(): SimpleDateFormat {
        val currentLanguage = Locale.getDefault().language
        if (cachedLanguage != currentLanguage || cachedDisplayFormatter == null) {
            cachedLanguage = currentLanguage
            cachedDisplayFormatter = SimpleDateFormat(STORAGE_PATTERN, Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
        }
        return cachedDisplayFormatter!!
    }

    /**
     * Uses the same caching as getDisplayFormatter, with its own language key, for the pattern
     * that adds HH:mm:ss.
     */
    fun getDisplayDateTimeFormatter(): SimpleDateFormat {
        val currentLanguage = Locale.getDefault().language
        if (cachedDateTimeLanguage != currentLanguage || cachedDisplayDateTimeFormatter == null) {
            cachedDateTimeLanguage = currentLanguage
            cachedDisplayDateTimeFormatter = SimpleDateFormat("$STORAGE_PATTERN HH:mm:ss", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
        }
        return cachedDisplayDateTimeFormatter!!
    }

    fun formatFromString(dateString: String?): String {
        // The literal text "null" is treated like missing input and yields N/A.
        if (dateString.isNullOrBlank() || dateString == "null") return "N/A"
        return try {
            // A colon selects the date-time patterns, and only then does the output keep the time.
            // A dash at index 4 means the year comes first (legacy pattern); the lenient day-first
            // parse would otherwise read that year as days.
            val legacy = dateString.indexOf("-") == 4
            // For example, 2024-03-05 has its dash at index 4 and no colon, so legacyFormatter
            // reads 5 March 2024 and the result is 05-03-2024. By contrast, 05-03-2024 10:15:00
            // goes through storageDateTimeFormatter and keeps its time.
            val date = if (dateString.contains(":")) {
                if (legacy) legacyDateTimeFormatter.parse(dateString) else storageDateTimeFormatter.parse(dateString)
            } else {
                if (legacy) legacyFormatter.parse(dateString) else storageFormatter.parse(dateString)
            }
            if (date != null) {
                if (dateString.contains(":")) getDisplayDateTimeFormatter().format(date)
                else getDisplayFormatter().format(date)
            } else {
                // When parse returns null, the input is echoed unchanged.
                dateString
            }
        } catch (e: Exception) {
            // This fallback parses dashed input again, choosing the pattern by the same
            // dash-position and colon tests. Input without a dash, or a second failure, returns
            // the input unchanged.
            try {
                if (dateString.contains("-")) {
                    // A dash at index 4 means the year comes first (legacy pattern)
                    val date = if (dateString.indexOf("-") == 4) {
                        if (dateString.contains(":")) legacyDateTimeFormatter.parse(dateString) else legacyFormatter.parse(dateString)
                    } else {
                        if (dateString.contains(":")) storageDateTimeFormatter.parse(dateString) else storageFormatter.parse(dateString)
                    }
                    
                    if (date != null) {
                        if (dateString.contains(":")) getDisplayDateTimeFormatter().format(date)
                        else getDisplayFormatter().format(date)
                    } else {
                        dateString
                    }
                } else {
                    dateString
                }
            } catch (e2: Exception) {
                dateString
            }
        }
    }

    /**
     * A null date gives N/A. Otherwise the output is the date only, with no time part.
     */
    fun formatFromDate(date: Date?): String {
        if (date == null) return "N/A"
        return getDisplayFormatter().format(date)
    }

    /**
     * Turns display text back into storage text. Blank input gives an empty string rather than
     * N/A, and unparsable text comes back unchanged.
     */
    fun parseToStorageFormat(displayDateString: String?): String {
        if (displayDateString.isNullOrBlank()) return ""
        return try {
            val date = getDisplayFormatter().parse(displayDateString)
            if (date != null) storageFormatter.format(date) else displayDateString
        } catch (e: Exception) {
            displayDateString
        }
    }
}
