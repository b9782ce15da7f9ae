/*
 * Calls onSuccess immediately and returns; it does no other work.
 */
package com.melnovo.rs.agency

fun afterCreateLocationDone(onSuccess: () -> Unit) {
    onSuccess()
}
