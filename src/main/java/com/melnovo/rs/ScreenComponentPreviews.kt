package com.melnovo.rs

/**
 * Combined Multi-Preview Annotation.
 * Applying this annotation to a Composable preview function generates previews
 * for the font scale previews and the theme previews.
 */
@Retention(AnnotationRetention.RUNTIME)
@FontScalePreviews
@ThemePreviews
annotation class ScreenComponentPreviews
