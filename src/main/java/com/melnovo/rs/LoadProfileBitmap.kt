package com.melnovo.rs

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load profile bitmap off the main thread using Dispatchers.IO and assign the produced value.
 */
suspend fun ProduceStateScope<Bitmap?>.loadProfileBitmap(userProfile: State<UserProfile>) {
    // The value is assigned only after decoding finishes, back on the caller's context; a failed
    // decode stores null.
    value = withContext(Dispatchers.IO) {
        decodeProfileBitmap(userProfile)
    }
}
