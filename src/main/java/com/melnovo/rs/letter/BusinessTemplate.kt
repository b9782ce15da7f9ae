/*
 * Describes one business's letterhead: header and footer elements, their image URIs, sender
 * address and optional signature image.
 */
package com.melnovo.rs.letter

import java.util.UUID

/**
 * Every field has a default, so each no-argument instance gets a fresh random id.
 */
data class BusinessTemplate(
    val id: String = UUID.randomUUID().toString(),
    val businessName: String = "",
    val headerElements: List<CanvasElement> = emptyList(),
    val footerElements: List<CanvasElement> = emptyList(),
    val signatureImageUri: String? = null,
    val fromAddress: String = "",
    val headerUri: String = "",
    val footerUri: String = ""
)
