package com.melnovo.rs.user

import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Updates the user's language on the IO dispatcher. */
suspend fun saveUserLanguage(repository: ShippingRepository, selectedLangCode: String): Unit = withContext(Dispatchers.IO) {
    // The caller suspends until this update returns; the IO dispatcher keeps it off the main
    // thread.
    repository.updateUserLanguage(selectedLangCode)
}
