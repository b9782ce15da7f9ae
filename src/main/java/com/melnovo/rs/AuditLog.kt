package com.melnovo.rs

import java.util.UUID

/**
 * Omitting id draws a fresh random UUID; copy() keeps it.
 */
data class AuditLog(
    val id: String = UUID.randomUUID().toString(),
    val actorName: String,      // Who did it?
    val action: String,         // What did they do?
    val details: String,        // Specifics
    val timestamp: String       // When?
)
