package com.melnovo.rs.agency

import com.melnovo.rs.localdb.AgencyLocationEntity
import kotlinx.coroutines.flow.FlowCollector

class LocationsCollector(
    private val repository: AgencyRepository
) : FlowCollector<List<AgencyLocationEntity>> {
    override suspend fun emit(value: List<AgencyLocationEntity>) {
        // Each emission replaces the whole previous list.
        repository._locations.value = value.map { repository.toDomainModel(it) }
    }
}
