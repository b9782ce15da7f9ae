/*
 * Gives Compose effects a disposal result that releases nothing.
 */
package com.melnovo.rs.delivery

import androidx.compose.runtime.DisposableEffectResult

class DeliveryConfirmationEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
