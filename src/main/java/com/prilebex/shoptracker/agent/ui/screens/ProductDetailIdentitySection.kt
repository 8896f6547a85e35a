/*
 * Shows a product's code and barcode as two key-value rows with a divider between them.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.KeyValue

@Composable
internal fun ColumnScope.ProductDetailIdentitySection(item: CatalogueItem) {
    KeyValue("Product code", item.sku)
    HorizontalDivider()
    // A null barcode shows a note that the item is found by search instead.
    KeyValue("Barcode", item.barcode ?: "none — sold by search")
}
