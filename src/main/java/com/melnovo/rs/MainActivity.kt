package com.melnovo.rs

import androidx.compose.runtime.staticCompositionLocalOf
import com.melnovo.rs.agency.AgencyRepository
import com.melnovo.rs.shipments.ShippingRepository

/**
 * Reading either local without an enclosing provider throws; neither has a default repository.
 */
val LocalShippingRepository = staticCompositionLocalOf<ShippingRepository> { 
    throw IllegalStateException("No ShippingRepository provided") 
}

val LocalAgencyRepository = staticCompositionLocalOf<AgencyRepository> { 
    throw IllegalStateException("No AgencyRepository provided") 
}
