/*
 * Lazily builds and caches a single shipping repository and a single agency repository for the
 * process, always from the application context so no activity is held.
 */
package com.melnovo.rs

import android.content.Context
import com.melnovo.rs.agency.AgencyRepository
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.shipments.ShippingRepository

object RepositoryProvider {
    @Volatile private var shippingRepository: ShippingRepository? = null
    @Volatile private var agencyRepository: AgencyRepository? = null

    fun shipping(context: Context): ShippingRepository {
        val app = context.applicationContext
        // Double-checked locking: the volatile read skips the lock once a repository exists, and
        // the second check inside the lock stops two threads from each building one.
        return shippingRepository ?: synchronized(this) {
            shippingRepository ?: run {
                val db = AppDatabase.getDatabase(app)
                ShippingRepository(app, db.pgcDao()).also { shippingRepository = it }
            }
        }
    }

    fun agency(context: Context): AgencyRepository {
        val app = context.applicationContext
        return agencyRepository ?: synchronized(this) {
            agencyRepository ?: AgencyRepository(app).also { agencyRepository = it }
        }
    }
}
