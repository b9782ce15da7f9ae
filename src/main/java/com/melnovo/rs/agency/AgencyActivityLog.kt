/*
 * Records one agent action at a location; new entries default to a random UUID id and the current
 * epoch-millisecond time.
 */
package com.melnovo.rs.agency

import java.util.UUID

data class AgencyActivityLog(
    val id: String = UUID.randomUUID().toString(),
    val locationId: String,
    val actionType: String,
    val description: String,
    val agentName: String,
    val agentEmail: String,
    val timestamp: Long = System.currentTimeMillis(),
    val signatureUrl: String? = null,
    val referenceId: String = ""
)
