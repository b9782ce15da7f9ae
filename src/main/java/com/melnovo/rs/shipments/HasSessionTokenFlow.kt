/*
 * Turns a flow of profiles into a flow of booleans, one per profile, true when its session token
 * is non-blank.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasSessionTokenFlow(
    private val upstream: Flow<UserProfile>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasSessionTokenCollector<UserProfile>(collector))
    }
}
