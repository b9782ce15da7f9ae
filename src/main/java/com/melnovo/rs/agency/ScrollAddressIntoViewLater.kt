/*
 * Same as scrollAddressIntoView, but waits 300 milliseconds before bringing content into view.
 */
package com.melnovo.rs.agency

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun scrollAddressIntoViewLater(bringIntoViewRequester: BringIntoViewRequester) {
    delay(300)
    bringIntoViewRequester.bringIntoView()
}
