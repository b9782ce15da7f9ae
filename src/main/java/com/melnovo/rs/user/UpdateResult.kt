package com.melnovo.rs.user

/**
 * Pairs whether an update succeeded with an accompanying message.
 */
data class UpdateResult(val isSuccess: Boolean, val message: String)
