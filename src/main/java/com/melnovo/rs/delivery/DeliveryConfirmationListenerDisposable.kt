/*
 * Ties a Firestore listener registration to a Compose effect, so disposing the effect stops the
 * listener.
 */
package com.melnovo.rs.delivery

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class DeliveryConfirmationListenerDisposable(
    private val registration: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        registration.remove()
    }
}
