/*
 * Shows an item's selling price, cost and margin as divided key-value rows, formatting both
 * amounts through money().
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.KeyValue
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.money

@Composable
internal fun ColumnScope.ProductDetailPriceSection(item: CatalogueItem) {
    KeyValue("Sells for", money(item.price))
    HorizontalDivider()
    KeyValue("Costs you", money(item.cost))
    HorizontalDivider()
    // Margin is printed with one decimal in the default locale, e.g. 12.34 becomes "12.3%".
    // Anything under 10 takes the owed tone, so 9.9 is flagged and 10.0 is not.
    KeyValue(
        "Margin", String.format("%.1f%%", item.margin),
        tone = if (item.margin < 10) Money.owed else Money.good,
    )
}
