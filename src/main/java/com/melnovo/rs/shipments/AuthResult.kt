/*
 * Result of an authentication attempt: a shared success value, or an error carrying a message.
 */
package com.melnovo.rs.shipments

sealed class AuthResult {
    object Success : AuthResult()
    data class Error(val message: String) : AuthResult()
}
