package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tracking_events",
    foreignKeys = [
        ForeignKey(
            entity = VesselEntity::class,
            parentColumns = ["trackingNumber"],
            childColumns = ["trackingNumber"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("trackingNumber")]
)
/**
 * Leaving localId at 0 lets Room assign the key on insert, so an event needs no id of its own.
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
