package com.melnovo.rs.letter

/**
 * Unlike the other models, only createdAt and senderName have defaults.
 */
data class GeneratedLetter(
    val id: String,
    val templateId: String,
    val recipientName: String,
    val recipientAddress: String,
    val subject: String,
    val bodyText: String,
    val pdfUrl: String,
    val createdAt: String = "",
    val senderName: String = ""
)
