package com.melnovo.rs.letter

/**
 * Unlike the other models, every field here is required; none has a default.
 */
data class GeneratedLetter(
    val id: String,
    val templateId: String,
    val recipientName: String,
    val recipientAddress: String,
    val subject: String,
    val bodyText: String,
    val pdfUrl: String,
    val createdAt: String
)
