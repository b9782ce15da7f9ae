/*
 * Holds fetched user sessions, the URL used, and any error message.
 */
package com.melnovo.rs.user

import com.melnovo.rs.UserSession

data class FetchResult(val users: List<UserSession>, val urlUsed: String, val error: String?)
