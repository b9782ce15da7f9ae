package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tracking_events",
    indices = [Index("trackingNumber")]
)
/**
 * Leaving localId at 0 lets Room assign the key on insert, so an event needs no id of its own.
 * No foreign key to vessels: vessels.trackingNumber is not unique (new carriers share ""), which a
 * parent key must be; deleteTrackingEvents clears the rows.
 */
data class TrackingEventEntity(
    @PrimaryKey(autoGenerate = true) val localId: Int = 0,
    val trackingNumber: String,
    val date: String,
    val location: String,
    val description: String,
    val eventOrder: Int,
    val containerNumber: String
)
