package com.melnovo.rs

/**
 * Holds one transfer record. Nothing here derives feeAmount or totalPaid from amount and
 * feePercentage, so whoever builds or copies it must keep them consistent; for example, 0.05 of
 * 1000.0 is a feeAmount of 50.0. Unset pickup details are null in some fields and empty strings in
 * others. As a data class, equality covers every field, so two records with the same transactionId
 * differ once status changes.
 */
data class MoneyTransfer(
    val transactionId: String,
    val pickupCode: String,
    val senderName: String,
    val senderLocationId: String? = null, // Location ID where sender initiated the transfer
    val senderCountry: String, // Display name (e.g., "United Arab Emirates")
    val senderCity: String, // Display name (e.g., "Dubai")
    val receiverName: String,
    val receiverLocationId: String? = null, // Location ID where receiver will pick up the funds
    val receiverCountry: String, // Display name (e.g., "Cyprus")
    val receiverCity: String, // Display name (e.g., "Limassol")
    val amount: Double, // Amount the receiver will pick up
    val initiationDate: String, // Date only
    val status: TransferStatus, // Current status
    val pickupDate: String? = null, // Actual pickup date
    val idVerificationUrl: String? = null, // URL for ID verification picture
    val signatureUrl: String? = null, // URL for receiver signature
    val feePercentage: Double = 0.05, // Fee percentage as a fraction (default 5%)
    val feeAmount: Double = 0.0, // Fee amount
    val totalPaid: Double = 0.0, // Total amount sender paid
    val initiationDateTime: String = "", // Full timestamp when initiated
    val pickupDateTime: String? = null, // Full timestamp when disbursed
    val processedBy: String = "", // Who processed/disbursed this transfer
    val pickupLocationId: String? = null, // Specific location ID where transfer was picked up
    val pickupCity: String = "", // City where transfer was picked up
    val pickupCountry: String = "", // Country where transfer was picked up
    val senderPhone: String = "", // Sender's phone number
    val receiverPhone: String = "", // Receiver's phone number
    val initiatedByName: String = "", // Name of person who initiated the transfer
    val initiatedByBadge: String = "", // Badge/ID of person who initiated the transfer
    val initiatedByEmail: String = "", // Email of person who initiated the transfer
    val pickupAgentName: String = "", // Name of agent who processed the pickup
    val pickupAgentBadge: String = "", // Badge/ID of agent who processed the pickup
    val pickupAgentEmail: String = "" // Email of agent who processed the pickup
)
