/*
 * Edits a product's name, SKU and barcode through MutableState holders owned by the caller. Each
 * keystroke is written straight back into its holder, so the caller always sees the current input.
 * The scan button only raises the scanning flag and leaves any camera flow to whoever watches that
 * flag.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.S
import java.util.Locale

@Composable
internal fun ColumnScope.ProductFormSection(
    name: MutableState<String>,
    sku: MutableState<String>,
    barcode: MutableState<String>,
    scanning: MutableState<Boolean>,
) {
    // The name is stored exactly as typed, with no trimming or change of case.
    HorizonField(name.value, { name.value = it }, "Name", placeholder = "Mealie Meal Breakfast 25kg")
    Spacer(Modifier.height(S.md))
    // The SKU is upper-cased with Locale.ROOT so the result does not depend on the device
    // language. Typing "mm-br-25" stores "MM-BR-25".
    HorizonField(
        sku.value, { sku.value = it.uppercase(Locale.ROOT) }, "SKU",
        placeholder = "MM-BR-25",
        helper = "Your own product code — what you type when the barcode will not scan.",
    )
    Spacer(Modifier.height(S.md))
    // Only digits are kept from whatever is typed into the barcode field.
    HorizonField(
        barcode.value, { barcode.value = it.filter(Char::isDigit) }, "Barcode",
        placeholder = "optional",
        helper = "Leave empty for anything loose or unpackaged.",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Spacer(Modifier.height(S.sm))
    // Setting scanning to true is the button's only effect, and nothing in this section resets the
    // flag.
    TextButton(onClick = { scanning.value = true }) {
        Icon(Icons.Default.QrCodeScanner, null); Spacer(Modifier.width(S.sm))
        Text("Scan the barcode with the camera")
    }
}
