package com.melnovo.rs.shipments

/** Fetches the daily POS sales for the given user. */
internal suspend fun fetchDailySales(repository: ShippingRepository, userId: String) {
    // Keyed by userId rather than email, unlike the other per-user fetches.
    repository.fetchDailyPosSales(userId)
}
