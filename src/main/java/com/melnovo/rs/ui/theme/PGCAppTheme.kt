package com.melnovo.rs.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's theme: Material 3 with its default colours, type and shapes. */
@Composable
fun PGCAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
