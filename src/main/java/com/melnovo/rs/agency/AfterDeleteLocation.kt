/*
 * Invokes the callback straight away, with no condition or added work.
 */
package com.melnovo.rs.agency

fun afterDeleteLocation(onSuccess: () -> Unit) {
 onSuccess()
}
