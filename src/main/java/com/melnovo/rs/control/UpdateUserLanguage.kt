/*
 * Suspending pass-through that forwards the language code to the repository unchanged.
 */
package com.melnovo.rs.control

import com.melnovo.rs.shipments.ShippingRepository

suspend fun updateUserLanguage(repository: ShippingRepository, langCode: String) {
    repository.updateUserLanguage(langCode)
}
