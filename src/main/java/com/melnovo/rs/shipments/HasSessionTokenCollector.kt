package com.melnovo.rs.shipments

import com.melnovo.rs.UserProfile
import kotlinx.coroutines.flow.FlowCollector

// Maps each profile to whether it holds a non-blank session token.
class HasSessionTokenCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a UserProfile throws ClassCastException here.
        val profile = value as UserProfile
        downstream.emit(profile.sessionToken.isNotBlank())
    }
}
