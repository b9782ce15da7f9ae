package com.melnovo.rs.letter

/**
 * Every field defaults to an empty string, so a blank draft needs no arguments.
 */
data class LetterDraft(
    val businessId: String = "",
    val date: String = "",
    val recipientName: String = "",
    val recipientAddress: String = "",
    val subject: String = "",
    val bodyText: String = "",
    val senderName: String = "",
    val senderTitle: String = "",
    val greeting: String = "",
    val closing: String = "",
    // The template the letter is written on; uploads send its id and header and footer images.
    val template: BusinessTemplate = BusinessTemplate()
)
