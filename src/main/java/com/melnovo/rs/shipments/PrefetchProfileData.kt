package com.melnovo.rs.shipments

import com.melnovo.rs.UserProfile

/** Prefetches the user's data using the profile's email and role. */
internal suspend fun prefetchProfileData(repository: ShippingRepository, profile: UserProfile) {
    // Only the profile's email and role are passed; other profile fields are unused.
    repository.prefetchUserData(profile.email, profile.role)
}
