/*
 * Runs the repository's fetch-and-refresh of data at startup.
 */
package com.melnovo.rs.shipments

internal suspend fun ShippingRepository.startupFetchAndRefresh() {
    fetchAndRefreshData()
}
