package com.melnovo.rs

/**
 * Marker annotation for previewing UI across font scale categories.
 *
 * Usage in any composable file:
 *
 *   @FontScalePreviews
 *   @Composable
 *   fun MyScreenPreview() { MyScreen() }
 */
annotation class FontScalePreviews
