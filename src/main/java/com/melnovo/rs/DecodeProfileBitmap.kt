package com.melnovo.rs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.State

/**
 * Decode a [Bitmap] from the `userProfile` object. This wraps decoding in a try/catch so it
 * never throws back to the caller. The function should be executed off the main thread.
 */
fun decodeProfileBitmap(userProfile: State<UserProfile>): Bitmap? {
    return try {
        // decodeFile treats this value as a file path; a missing or undecodable file yields null
        // rather than throwing.
        BitmapFactory.decodeFile(userProfile.value.profilePictureUrl)
    } catch (e: Exception) {
        null
    }
}
