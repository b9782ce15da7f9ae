/*
 * Room row for one queued sync action, holding its type, serialized payload, creation time in
 * epoch milliseconds and owner email.
 */
package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_sync_actions")
data class PendingSyncActionEntity(
    @PrimaryKey(autoGenerate = true) val localId: Int = 0,
    val actionType: String,
    val payloadJson: String, // Serialized data object
    val timestamp: Long = System.currentTimeMillis(),
    val ownerEmail: String = ""
)
