package com.melnovo.rs.vessel

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

/**
 * Creation runs first, so if createVessel throws, no toast is shown and the screen is not left.
 */
fun createVesselAndNavigateBack(
    repository: ShippingRepository,
    newVessel: CargoVessel,
    context: Context,
    navController: NavController
) {
    // Осуществляем добавление
    repository.createVessel(newVessel)

    // Показываем короткое всплывающее сообщение
    Toast.makeText(
        context,
        context.getString(R.string.route_created_success),
        Toast.LENGTH_SHORT
    ).show()

    // Возвращаемся на предыдущий экран
    navController.popBackStack()
}
