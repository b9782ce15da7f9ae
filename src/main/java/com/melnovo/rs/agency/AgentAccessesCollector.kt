package com.melnovo.rs.agency

import com.melnovo.rs.localdb.AgentLocationAccessEntity
import kotlinx.coroutines.flow.FlowCollector

class AgentAccessesCollector(
    private val repository: AgencyRepository
) : FlowCollector<List<AgentLocationAccessEntity>> {
    override suspend fun emit(value: List<AgentLocationAccessEntity>) {
        // Each emission overwrites the previous list; nothing is merged.
        repository._agentAccesses.value = value.map { repository.toDomainModel(it) }
    }
}
