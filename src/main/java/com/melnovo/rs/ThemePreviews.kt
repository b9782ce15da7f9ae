/*
 * Declares a parameterless marker annotation with Kotlin's default RUNTIME retention.
 */
package com.melnovo.rs

annotation class ThemePreviews
