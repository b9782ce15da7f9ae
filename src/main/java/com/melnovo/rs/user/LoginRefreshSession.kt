package com.melnovo.rs.user

import com.melnovo.rs.shipments.ShippingRepository

/** Refreshes the repository's session after login. */
fun refreshSessionAfterLogin(repository: ShippingRepository) {
    // Runs on the caller's dispatcher, unlike saveUserLanguage, which switches to IO.
    repository.refreshSession()
}
