package com.melnovo.rs.shipments

/** Refreshes the administration team. */
internal suspend fun refreshTeam(repository: ShippingRepository) {
    // Takes no user argument, so every caller triggers the same refresh.
    repository.refreshAdministrationTeam()
}
