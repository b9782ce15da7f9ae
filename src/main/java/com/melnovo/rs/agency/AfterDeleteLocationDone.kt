/*
 * Calls the supplied onSuccess directly and returns nothing; nothing else happens.
 */
package com.melnovo.rs.agency

 fun afterDeleteLocationDone(onSuccess: () -> Unit) {
    onSuccess()
}
