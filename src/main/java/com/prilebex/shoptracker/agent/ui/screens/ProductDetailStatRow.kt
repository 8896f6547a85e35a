/*
 * Lays out two stat cards for one item side by side: the stock on the shelf and its worth at cost.
 * It must be called inside a Row, since each card takes weight(1f) from RowScope and so gets half
 * the width.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.StatCard
import com.prilebex.shoptracker.agent.ui.theme.money

@Composable
internal fun RowScope.ProductDetailStatRow(item: CatalogueItem) {
    // When item.low is true, this card switches to a warning icon, the owed tone, emphasis and an
    // "at or below" note. Otherwise it shows the stock plainly with its reorder level.
    StatCard(
        label = "ON THE SHELF",
        value = "${item.stock}",
        modifier = Modifier.weight(1f),
        sub = if (item.low) "at or below ${item.reorderAt}" else "reorder at ${item.reorderAt}",
        icon = if (item.low) Icons.Default.Warning else Icons.Default.Inventory,
        tone = if (item.low) Money.owed else null,
        emphasise = item.low,
    )
    // The sub line shows the stock and the unit cost as "stock × cost" beneath item.atCost.
    StatCard(
        label = "WORTH AT COST", value = money(item.atCost),
        modifier = Modifier.weight(1f), sub = "${item.stock} × ${money(item.cost)}",
    )
}
