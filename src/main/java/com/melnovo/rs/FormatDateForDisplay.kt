package com.melnovo.rs

// Helper function to format date for display
fun formatDateForDisplay(dateString: String?): String {
    // Null input is passed on unchanged; AppDateUtils.formatFromString decides its display text.
    return AppDateUtils.formatFromString(dateString)
}
