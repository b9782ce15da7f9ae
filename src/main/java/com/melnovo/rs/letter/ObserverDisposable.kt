/*
 * DisposableEffect result that unregisters one lifecycle observer when the effect leaves
 * composition or its keys change.
 */
package com.melnovo.rs.letter

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
        private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
        /**
         * Only removes the observer; the caller does the registration.
         */
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
