package com.melnovo.rs

// Marker annotation for device previews
@Retention(AnnotationRetention.RUNTIME)
annotation class DevicePreviews
