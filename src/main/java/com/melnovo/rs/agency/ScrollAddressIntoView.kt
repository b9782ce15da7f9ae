/*
 * Suspends for 100 milliseconds, then asks the requester to bring its content into view.
 */
package com.melnovo.rs.agency

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun scrollAddressIntoView(bringIntoViewRequester: BringIntoViewRequester) {
    delay(100)
    bringIntoViewRequester.bringIntoView()
}
