/*
 * Runs the given callback at once, on the caller's thread, nothing else.
 */
package com.melnovo.rs.agency

fun afterCreateLocation(onSuccess: () -> Unit) {
    onSuccess()
}
