/*
 * Builds the form that attaches a new shipment to a customer and then opens invoice creation for
 * it. Vessels come from the repository flow and are filtered to undelivered ones for a dropdown
 * picker. The chosen vessel id and three optional receiver strings live in remembered Compose
 * state. On submit, a Shipment is prepended to the matching customer's list, the whole customer
 * list is written back, and navigation moves to the invoice route. StyledShipmentInput renders
 * both the read-only vessel picker and the editable receiver fields, and parseQuoteItems turns
 * comma-separated "quantity x name" text into priced QuoteItems.
 */
package com.melnovo.rs.shipments

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.ItemType
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import com.melnovo.rs.Shipment
import com.melnovo.rs.VesselType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Needs a non-null customerId to build anything; initialVesselId may be null or name a vessel that
 * is not in the picker, and either way the form starts with no vessel selected.
 */
@Composable
fun CreateShipmentScreen(
    navController: NavController,
    customerId: String?,
    initialVesselId: String?
) {
    val repository = LocalShippingRepository.current
    // Collected with lifecycle awareness, so any change to the repository's vessel list recomposes
    // the screen and recomputes availableVessels below.
    val allVessels by repository.vessels.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // --- NAVY THEME COLORS ---
    val headerBlue = Color(0xFF0E0E66)
    val brandGreen = Color(0xFF00C853)
    val screenBackground = Color(0xFF000000)
    val fieldBackground = Color(0xFFE8E8E8)
    val textWhite = Color(0xFFFFFFFF)
    val labelGrey = Color(0xFFB0B0B0)
    
    val detailNavy = Color(0xFF16202F)
    val fieldTextNavy = Color(0xFF16202F)
    val cursorNavy = Color(0xFF16202F)

    // The guard runs during composition and returns before any form state is remembered. A missing
    // customer therefore shows a toast and pops back instead of rendering an empty form.
    if (customerId == null) {
        Toast.makeText(context, context.getString(R.string.error_missing_customer_id), Toast.LENGTH_LONG).show()
        navController.popBackStack()
        return
    }

    // A preselected id counts only if it matches an entry in availableVessels; otherwise
    // selectedVessel resolves to null and the submit button stays disabled.
    var selectedVesselId by remember { mutableStateOf(initialVesselId) }
    var isVesselDropdownExpanded by remember { mutableStateOf(false) }
    
    // Keeps only vessels whose deliveryDate is null and puts the latest shippingDate first. For
    // example, shipping dates 3, 9 and 5 with vessel 9 delivered leave the order 5, 3.
    val availableVessels = remember(allVessels) {
        allVessels.filter { it.deliveryDate == null }.sortedByDescending { it.shippingDate }
    }
    
    // Looks the id up in the filtered list rather than allVessels. A vessel that gains a
    // deliveryDate after being chosen drops out, which sets this back to null and disables the
    // button.
    val selectedVessel = remember(allVessels, selectedVesselId) {
        availableVessels.find { it.id == selectedVesselId }
    }

    var receiverName by remember { mutableStateOf("") }
    var receiverAddress by remember { mutableStateOf("") }
    var receiverPhone by remember { mutableStateOf("") }

    // Only the vessel is required; the receiver fields may be left empty.
    val isFormValid = selectedVessel != null

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.shipment), color = textWhite) },
                navigationIcon = {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { navController.popBackStack() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = headerBlue,
                    navigationIconContentColor = textWhite,
                    titleContentColor = textWhite
                )
            )
        },
        containerColor = screenBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. VESSEL SELECTION
            Text(stringResource(R.string.shipping_vessel_selection), color = textWhite, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            
            // Stacks the read-only field, a transparent tap overlay and the dropdown, so the menu
            // anchors to this box.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The label depends only on type, id and destination. Any type other than
                // CONTAINER is shown with the air string.
                StyledShipmentInput(
                    label = stringResource(R.string.available_carriers),
                    value = if (selectedVessel != null) {
                        context.getString(R.string.vessel_label_format, 
                            context.getString(if (selectedVessel.type == VesselType.CONTAINER) R.string.container else R.string.air), 
                            selectedVessel.id, selectedVessel.destinationCountry)
                    } else context.getString(R.string.select_container_flight),
                    onValueChange = {},
                    icon = Icons.Default.DirectionsBoat,
                    textColor = fieldTextNavy, labelColor = labelGrey, iconColor = fieldTextNavy,
                    cursorColor = cursorNavy, fieldBg = fieldBackground, readOnly = true,
                    trailingIcon = { Icon(Icons.Default.UnfoldMore, contentDescription = null, tint = fieldTextNavy) },
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { isVesselDropdownExpanded = !isVesselDropdownExpanded })
                )
                // Drawn after the field, so it sits on top and catches taps across the whole field
                // area, including the text region, toggling the menu.
                Box(Modifier.matchParentSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { isVesselDropdownExpanded = !isVesselDropdownExpanded }))
                DropdownMenu(
                    expanded = isVesselDropdownExpanded,
                    onDismissRequest = { isVesselDropdownExpanded = false },
                    modifier = Modifier.fillMaxWidth(0.9f).background(fieldBackground)
                ) {
                    // With no undelivered vessels the menu still opens but lists no items.
                    availableVessels.forEach { vessel ->
                        val vesselLabelText = context.getString(R.string.vessel_label_format, 
                            context.getString(if (vessel.type == VesselType.CONTAINER) R.string.container else R.string.air), 
                            vessel.id, vessel.destinationCountry)
                        // Picking an item stores only the id, and selectedVessel is then
                        // re-derived from it. The menu closes in the same click.
                        DropdownMenuItem(
                            text = { Text(text = vesselLabelText, color = fieldTextNavy, fontWeight = FontWeight.Medium) },
                            onClick = { selectedVesselId = vessel.id; isVesselDropdownExpanded = false }
                        )
                    }
                }
            }

            // Shows the route of the chosen vessel as origin to destination. The card appears only
            // once a vessel is selected.
            if (selectedVessel != null) {
                Card(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = detailNavy)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    stringResource(R.string.route_origin_to_destination, selectedVessel.originCountry, selectedVessel.destinationCountry),
                                    color = textWhite,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
            }

            // 2. RECEIVER FIELDS (OPTIONAL)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.receiver_information_optional), color = textWhite, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            
            // Each receiver field writes straight into its remembered string, so the text survives
            // recomposition but not leaving the screen.
            StyledShipmentInput(
                label = stringResource(R.string.receiver_name_optional), value = receiverName, onValueChange = { receiverName = it },
                icon = Icons.Default.Person, textColor = fieldTextNavy, labelColor = labelGrey, iconColor = fieldTextNavy,
                cursorColor = cursorNavy, fieldBg = fieldBackground
            )

            StyledShipmentInput(
                label = stringResource(R.string.receiver_full_address_optional), value = receiverAddress, onValueChange = { receiverAddress = it },
                icon = Icons.Default.LocationOn, textColor = fieldTextNavy, labelColor = labelGrey, iconColor = fieldTextNavy,
                cursorColor = cursorNavy, fieldBg = fieldBackground
            )

            // Same as the other receiver fields, but asks for the phone keyboard; the input is not
            // checked for digits.
            StyledShipmentInput(
                label = stringResource(R.string.receiver_phone_number_optional), value = receiverPhone, onValueChange = { receiverPhone = it },
                icon = Icons.Default.Phone, textColor = fieldTextNavy, labelColor = labelGrey, iconColor = fieldTextNavy,
                keyboardType = KeyboardType.Phone, cursorColor = cursorNavy, fieldBg = fieldBackground
            )

            Spacer(Modifier.height(8.dp))

            // The id is "SHP" plus the Int hash of a random UUID, so it can carry a minus sign, as
            // in SHP-1234. The !! relies on the button being enabled only while selectedVessel is
            // non-null. Blank receiver values are stored as "N/A".
            Button(onClick = {
                val newShipmentId = "SHP" + UUID.randomUUID().hashCode()
                val vessel = selectedVessel!!
                val newShipment = Shipment(
                    id = newShipmentId,
                    vesselId = vessel.id,
                    customerId = customerId,
                    receiverName = receiverName.ifBlank { "N/A" },
                    receiverAddress = receiverAddress.ifBlank { "N/A" },
                    receiverPhone = receiverPhone.ifBlank { "N/A" }
                )
                
                scope.launch(Dispatchers.Main) {
                    // Takes a single snapshot of the current customer list instead of observing
                    // it.
                    val current = repository.customers.first()
                    val updated = current.map { customer ->
                        if (customer.id == customerId) {
                            // A null shipment list is treated as empty. The new shipment goes in
                            // at index 0, so the newest appears first. If no customer id matches,
                            // the list is written back unchanged, yet the toast and navigation
                            // still happen.
                            customer.copy(shipments = (customer.shipments ?: emptyList()).toMutableList().apply { add(0, newShipment) })
                        } else customer
                    }
                    // Replaces the repository's entire customer list with the mapped copy.
                    repository.updateCustomers(updated)
                    Toast.makeText(context, context.getString(R.string.shipment_created_id, newShipmentId, vessel.id), Toast.LENGTH_LONG).show()
                    // Clears the back stack up to and including this form's destination, so Back
                    // from the invoice does not reopen this form.
                    navController.navigate("invoice_create/$customerId/$newShipmentId?mode=shipment") { popUpTo(com.melnovo.rs.Screen.ShipmentDetailsEntry.route) { inclusive = true } }
                }
            }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = isFormValid, shape = RoundedCornerShape(12.dp), 
            colors = ButtonDefaults.buttonColors(containerColor = brandGreen, contentColor = textWhite, disabledContainerColor = Color.DarkGray)) { 
                // Despite the details label, this button both saves the shipment and moves on to
                // invoicing.
                Text(stringResource(R.string.details), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge) 
            }
            
            // Leaves 300dp of scrollable space below the button at the end of the column.
            Spacer(Modifier.height(300.dp))
        }
    }
}

/**
 * Renders a bold label above a 56dp single-line BasicTextField wrapped in outlined-field
 * decoration. The icon slots are passed through, and the container slot draws a rounded fieldBg
 * background. With readOnly true and an empty onValueChange, the field serves as a display-only
 * picker, as on the vessel selector.
 */
@Composable
fun StyledShipmentInput(
    label: String, 
    value: String, 
    onValueChange: (String) -> Unit, 
    modifier: Modifier = Modifier,
    icon: ImageVector? = null, 
    textColor: Color,
    labelColor: Color,
    iconColor: Color,
    cursorColor: Color,
    fieldBg: Color,
    fontSize: TextUnit = 18.sp, 
    keyboardType: KeyboardType = KeyboardType.Text, 
    readOnly: Boolean = false, 
    trailingIcon: @Composable (() -> Unit)? = null
) {
    // The caller's modifier goes on the Column, so a clickable passed in covers both the label and
    // the field.
    Column(modifier = modifier) {
        // The label is always drawn above the field rather than floating inside it, so an empty
        // value shows no placeholder.
        Text(label, color = labelColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            readOnly = readOnly,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = textColor, fontSize = fontSize, fontWeight = FontWeight.Bold),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, keyboardType = keyboardType, imeAction = ImeAction.Next),
            singleLine = true, cursorBrush = SolidColor(cursorColor),
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(value = value, innerTextField = innerTextField, enabled = true,
                    singleLine = true, visualTransformation = VisualTransformation.None, interactionSource = remember { MutableInteractionSource() },
                    isError = false,
                    leadingIcon = if (icon != null) { { Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconColor) } } else null,
                    trailingIcon = trailingIcon,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    container = {
                        Box(Modifier.background(fieldBg, RoundedCornerShape(10.dp)))
                    })
            }
        )
    }
}

/**
 * Splits on commas, trims each segment and splits it at the first x in either case, so quantity
 * must come first. For "2x Box, Box x2, tv": "2x Box" gives quantity 2 and name Box. "Box x2"
 * splits at the x inside Box, and "Bo" fails toInt. "tv" has no x. Only one item results.
 */
fun parseQuoteItems(input: String, presets: List<PresetPrice>): List<QuoteItem> {
    return input.split(',').mapNotNull { segment ->
        try {
            val parts = segment.trim().split("x", ignoreCase = true, limit = 2)
            if (parts.size == 2) {
                // Number parsing has no range check, so segments such as "0x tv" or "-3x tv" yield
                // items with those quantities.
                val qty = parts[0].trim().toInt()
                val name = parts[1].trim()
                val preset = presets.find { it.item.equals(name, ignoreCase = true) }
                // The name is matched to a preset case-insensitively. Failing that, the price
                // comes from the preset whose item exactly equals the OTHER label, and with
                // neither present it is 0.0.
                val unitPrice = preset?.price ?: (presets.find { it.item == ItemType.OTHER.label }?.price ?: 0.0)
                
                QuoteItem(
                    name = name,
                    quantity = qty,
                    presetPrice = unitPrice
                )
            } else null
        } catch (e: Exception) { null }
    }
}
