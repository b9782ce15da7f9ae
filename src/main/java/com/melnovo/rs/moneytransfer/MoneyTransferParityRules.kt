/*
 * Holds stateless rules: whether an agency user sees a transfer, whether a receiver may collect at
 * a branch, how transaction ids are shown, and a phone format check. Admins pass both access
 * checks outright. Place comparisons strip accents, lowercase and collapse spaces. Country aliases
 * are then mapped to one code, so differently written names can match.
 */
package com.melnovo.rs.moneytransfer

import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.TransferStatus
import java.text.Normalizer
import java.util.Locale

/**
 * Pure business rules for transfer visibility, pickup area checks and display formatting.
 */
object MoneyTransferParityRules {

    fun isVisibleToAgencyDashboard(
        transfer: MoneyTransfer,
        assignedLocationId: String,
        isAdmin: Boolean
    ): Boolean {
        if (isAdmin) return true

        val assignedId = assignedLocationId.trim()
        // A blank assignment denies every non-admin, which keeps a transfer with blank location
        // ids from matching an unassigned user.
        if (assignedId.isEmpty()) return false

        val canSeeSentTransfer = transfer.senderLocationId.orEmpty().trim() == assignedId
        // The pickup branch sees a transfer only once it is COMPLETED, while the sending branch
        // sees it in any status.
        val canSeeDeliveredTransfer = transfer.status == TransferStatus.COMPLETED &&
            transfer.pickupLocationId.orEmpty().trim() == assignedId

        return canSeeSentTransfer || canSeeDeliveredTransfer
    }

    fun canPickupInArea(
        receiverCity: String,
        receiverCountry: String,
        branchCity: String,
        branchCountry: String,
        isAdmin: Boolean
    ): Boolean {
        if (isAdmin) return true
        if (receiverCity.isBlank() || receiverCountry.isBlank() || branchCity.isBlank() || branchCountry.isBlank()) {
            return false
        }
        return normalizeText(receiverCity) == normalizeText(branchCity) &&
            normalizeCountry(receiverCountry) == normalizeCountry(branchCountry)
    }

    fun displayTransactionId(raw: String): String {
        // Repeated RS/ and TXN prefixes are all removed, so "RS/TXN-42" and "42" both give
        // "RS/42".
        val cleaned = raw.trim().replace(Regex("^(?:(?:RS\\s*/)|(?:TXN[-_/\\s]*))+", RegexOption.IGNORE_CASE), "")
            .trimStart('/', '-', '_', ' ')
        return "RS/$cleaned"
    }

    fun isValidPhone(phone: String): Boolean {
        val normalized = phone.trim()
        // The length counts spaces and punctuation as well as digits.
        return normalized.length in 6..30 && normalized.matches(Regex("^[0-9+()\\-.\\s]+$"))
    }

    private fun normalizeText(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.US)
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * "République Démocratique du Congo" normalizes to "republique democratique du congo" and maps
     * to "drc", equal to "RDC". Names with no alias are compared as normalized text.
     */
    private fun normalizeCountry(value: String): String {
        val normalized = normalizeText(value)
        return when {
            normalized == "us" || normalized == "usa" || normalized.contains("united states") -> "usa"
            normalized == "uk" || normalized.contains("united kingdom") || normalized.contains("britain") -> "uk"
            normalized == "uae" || normalized.contains("arab emirates") -> "uae"
            normalized == "drc" || normalized == "rdc" ||
                normalized.contains("democratic republic of the congo") ||
                normalized.contains("republique democratique du congo") ||
                normalized == "congo kinshasa" -> "drc"
            else -> normalized
        }
    }
}
