/*
 * Persists edited company details and then gives feedback. Each CompanySettings field is passed to
 * the repository, a short toast confirms the update, and the company info modal closes once its
 * flag is cleared.
 */
package com.melnovo.rs.control

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

fun saveCompanyDetails(
    repository: ShippingRepository,
    updatedSettings: CompanySettings,
    context: Context,
    showCompanyInfoModal: MutableState<Boolean>
) {
    // Some names differ between the two sides: companyName maps to name, zipCode to zip and
    // userEmail to email.
    repository.updateCompanyDetails(
        name = updatedSettings.companyName,
        street = updatedSettings.streetAddress,
        city = updatedSettings.city,
        state = updatedSettings.state,
        zip = updatedSettings.zipCode,
        country = updatedSettings.country,
        phone = updatedSettings.phoneNumber,
        email = updatedSettings.userEmail,
        registrationNumber = updatedSettings.registrationNumber,
        taxNumber = updatedSettings.taxNumber
    )
    Toast.makeText(
        context,
        context.getString(R.string.toast_company_details_updated),
        Toast.LENGTH_SHORT
    ).show()
    showCompanyInfoModal.value = false
}
