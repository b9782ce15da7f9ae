package com.melnovo.rs

// Company Settings
data class CompanySettings(
    val badgeNumber: String = "",
    val companyName: String = "RapidService",
    val userEmail: String = "",
    val language: String = "English",
    val presetPrices: List<PresetPrice> = emptyList(),
    val printerConnected: Boolean = false,
    val labelPrinterName: String? = null,
    val labelPrinterMac: String? = null,
    val receiptPrinterName: String? = null,
    val receiptPrinterMac: String? = null,
    val invoicePrinterName: String? = null,
    val invoicePrinterMac: String? = null,
    val streetAddress: String = "",
    val country: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val city: String = "",
    val state: String = "",
    val zipCode: String = "",
    val phoneNumber: String = ""
)
