/*
 * Lists the kinds of input a task can require, each with an inline label and a matching string
 * resource.
 */
package com.melnovo.rs

enum class TaskRequirement(val label: String) {
    TEXT("Enter Text"),
    IMAGE("Take Multiple Images"),
    AUDIO("Record Audio"),
    SCAN("Scan Document"),
    UPLOAD("Upload PDF/Docx");

    /**
     * Exhaustive when, so a new constant won't compile until mapped.
     */
    fun labelRes(): Int = when (this) {
        TEXT -> R.string.req_text
        IMAGE -> R.string.req_image
        AUDIO -> R.string.req_audio
        SCAN -> R.string.req_scan
        UPLOAD -> R.string.req_upload
    }
}
