/*
 * Stores each shipment as a Room row in the shipments table, linked by vesselId to a vessels row,
 * so deleting a vessel also deletes its shipments.
 */
package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing vesselId lets that cascade find a vessel's shipments without scanning the whole table.
 */
@Entity(
    tableName = "shipments",
    foreignKeys = [
        ForeignKey(
            entity = VesselEntity::class,
            parentColumns = ["id"],
            childColumns = ["vesselId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("vesselId")]
)
/**
 * Defaults let callers omit later-stage fields; being non-null, they store "" or false rather than
 * null.
 */
data class ShipmentEntity(
    @PrimaryKey val id: String,
    val vesselId: String,
    val customerId: String,
    val receiverName: String,
    val receiverAddress: String,
    val receiverPhone: String,
    val quotePrice: Double,
    val isDelivered: Boolean,
    val sentToPos: Boolean = false,
    val invoicePdfUrl: String = "",
    val deliveredBy: String = "",
    val deliveredAt: String = "",
    val paidInFullDate: String = "",
    val signatureUrl: String = "",
    val createdAt: String = ""
)
