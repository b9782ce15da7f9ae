/*
 * Builds the shipment manifest PDF. It reads the current company settings and user profile from
 * Compose state and passes them, with the shipment and the optional customer, to
 * ManifestPdfGenerator.generate. Only the profile's fullName is used.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.State
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.Customer
import com.melnovo.rs.Shipment
import com.melnovo.rs.UserProfile
import java.io.File

internal class ManifestPdfTask(
    private val context: Context,
    private val shipment: Shipment,
    private val customer: Customer?,
    private val settings: State<CompanySettings>,
    private val userProfile: State<UserProfile?>,
) {

    suspend operator fun invoke(): File {
        return ManifestPdfGenerator.generate(
            context,
            shipment,
            getCompanySettings(settings),
            getUserProfile(userProfile).fullName,
            customer,
        )
    }


}

/**
 * Reads the state at call time, so generate gets the settings current when invoke runs.
 */
internal fun getCompanySettings(state: State<CompanySettings>): CompanySettings = state.value

/** A signed-out user (null) counts as a blank profile, so the agent name prints empty. */
internal fun getUserProfile(state: State<UserProfile?>): UserProfile = state.value ?: UserProfile()
