/*
 * Maps a two-letter country code to a flag emoji, or a white flag for any other length.
 */
package com.melnovo.rs.flyer

fun getFlagEmoji(countryCode: String): String {
    if (countryCode.length != 2) return "🏳️"
    // For 'D': 0x44 - 0x41 + 0x1F1E6 = 0x1F1E9.
    val firstChar = Character.codePointAt(countryCode.uppercase(), 0) - 0x41 + 0x1F1E6
    val secondChar = Character.codePointAt(countryCode.uppercase(), 1) - 0x41 + 0x1F1E6
    return try {
        String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
    } catch (_: Exception) { "🏳️" }
}
