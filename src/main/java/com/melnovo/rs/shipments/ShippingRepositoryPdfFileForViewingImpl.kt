package com.melnovo.rs.shipments

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.io.copyTo

internal suspend fun ShippingRepository.getPdfFileForViewingImpl(shipmentId: String, url: String): File? {
    return try {
        // Determine the file name
        var finalName = "Invoice_$shipmentId"
        
        // Try to fetch names to make the filename pretty
        val shipment = getShipmentById(shipmentId)
        if (shipment != null) {
            val customer = customers.value.find { it.id == shipment.customerId }
            val customerName = customer?.name ?: "Unknown_Shipper"
            
            // Format: CustomerName_ShipmentID_Invoice_UrlHash
            
            // Clean: Replace spaces with underscores, remove chars that break file paths
            val safeName = customerName.trim().replace(" ", "_").replace(Regex("[^a-zA-Z0-9_\\-]"), "")
            // Both parts keep only letters, digits, underscores and hyphens, e.g. "Acme Co."
            // becomes "Acme_Co".
            val safeShipmentId = shipmentId.trim().replace(" ", "_").replace(Regex("[^a-zA-Z0-9_\\-]"), "")
            
            // Construct Name
            finalName = "${safeName}_${safeShipmentId}_Invoice_${url.hashCode()}"
        }

        // When the shipment is found the name carries the URL hash, so a changed URL gets a new
        // cached file.
        val fileName = "$finalName.pdf"
        val cacheDir = context.cacheDir
        val pdfFile = File(cacheDir, fileName)

        // If File Exists -> Return it immediately (Instant load)
        if (pdfFile.exists()) return pdfFile

        // Download if missing; a copy cut short leaves no file behind, so the next call downloads again.
        try {
            URL(url).openStream().use { input ->
                FileOutputStream(pdfFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            pdfFile.delete()
            throw e
        }
        pdfFile
    } catch (e: Exception) {
        // Any failure, including a bad URL or network error, yields null.
        Log.e("PGC_DOWNLOAD", "PDF Download failed", e)
        null
    }
}
