package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.ReturnLine
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Tenders
import com.prilebex.shoptracker.agent.ui.screens.DayCloseScreen
import com.prilebex.shoptracker.agent.ui.screens.ReceiptScreen
import com.prilebex.shoptracker.agent.ui.screens.ReturnsScreen
import com.prilebex.shoptracker.agent.ui.screens.SaleDetail
import com.prilebex.shoptracker.agent.ui.screens.SalesScreen
import com.prilebex.shoptracker.agent.ui.screens.UpdateStage
import com.prilebex.shoptracker.agent.ui.shell.Role
import com.prilebex.shoptracker.agent.ui.theme.Size

/** One sales-area screen; kin reach each other through [onNavigate]. */
@Composable
fun SalesArea(
  screen: String?,
  size: Size,
  store: Store,
  headOffice: Boolean,
  onNavigate: (String?) -> Unit,
  onClose: () -> Unit,
) {
  // Both "sales-sale" and "sale" reach the same branch because the prefix is optional. A null
  // screen falls through to the sales list.
  when (screen?.removePrefix("sales-")) {
    "sale" ->
      SaleDetail(
        headOffice = headOffice,
        sale = store.openSale,
        onReturn = { onNavigate("return") },
        onReceipt = { onNavigate("receipt") },
        isAdmin = store.role == Role.ADMIN,
        onVoid = { reason ->
          store.openSale?.transactionRef?.let { txRef ->
            store.voidSale(txRef, reason) { done ->
              if (done) {
                // This leaves the detail screen before the open sale is cleared, so SaleDetail,
                // which reads store.openSale, is not drawn again with a null sale.
                onNavigate(null)
                // The sale is cleared only when the void succeeds. On failure it stays open and
                // the detail screen remains.
                store.closeSale()
              }
            }
          }
        },
        voidReasons = store.branch?.reasons?.void ?: emptyList(),
      )
    "receipt" ->
      ReceiptScreen(
        headOffice = headOffice,
        sale = store.openSale,
        organisation = store.organisation,
        onPrint = onClose,
        onBack = { onNavigate(null) },
      )
    "return" ->
      ReturnsScreen(
        size = size,
        headOffice = headOffice,
        sale = store.openSale,
        onFindByReference = store::openSale,
        canPinOverride = store.role != Role.ADMIN,
        returnReasons = store.branch?.reasons?.forReturn ?: emptyList(),
        onReturn = { lines, reason, note, pin ->
          store.openSale?.let { sale ->
            store.returnItems(
              sale.transactionRef,
              lines.map { (line, qty) ->
                ReturnLine(line.toLong(), qty.toDouble(), reason)
              },
              sale.payments.firstOrNull()?.method?.let(Tenders::label) ?: "Cash",
              note,
              pin,
            )
          }
        },
        onClose = {
          onNavigate(null)
          store.closeSale()
        },
      )
    "dayclose" ->
      DayCloseScreen(
        headOffice = headOffice,
        categoriesMandatory = store.branch?.settings?.categoriesMandatory ?: false,
        categories =
          store.catalogue?.products
            ?.mapNotNull { it.category }
            ?.distinct()
            ?.sorted()
            ?: emptyList(),
        signedIn = store.takenToday() > 0.0,
        reportableDays = if (store.role == Role.ADMIN) 60 else 7,
        standing = store.dayStanding,
        onLoadStanding = store::loadDayStanding,
        onFinish = { date, sales, expense, takings, note ->
          store.recordDay(date, sales, expense, takings, note)
          onNavigate(null)
        },
      )
    // Anything else shows today's sales list.
    else ->
      SalesScreen(
        size = size,
        total = store.today.valueOrNull?.total,
        sales = store.today.valueOrNull?.let { store.salesToday() },
        onDayClose = { onNavigate("dayclose") },
        onReturns = { onNavigate("return") },
        onSale = { sale ->
          if (sale.queued) {
            // A queued sale has no server copy yet, so it gets a message and no navigation.
            store.say(
              "This one has not reached Horizon yet, so there is nothing to open. It is safe on the phone and goes up by itself.",
            )
          } else {
            // The server reference is preferred. The local ref is used only while serverRef is
            // null.
            store.openSale(sale.serverRef ?: sale.ref)
            // The sale is opened before navigating, so the "sale" screen finds it in
            // store.openSale.
            onNavigate("sale")
          }
        },
        fetched = store.salesSpan,
        onNeedHistory = store::readSalesOver,
      )
  }
}

/**
 * Each setter from here down assigns its value as given, with no check, clamping or copy.
 */
private fun updateSplashValue(v: MutableIntState, value: Int) { v.intValue = value }

private fun setGateInput(v: MutableState<String>, value: String) { v.value = value }

private fun setGateMessage(v: MutableState<String>, value: String) { v.value = value }

private fun setGateTranslations(v: MutableState<Map<String, String>>, value: Map<String, String>) {
  v.value = value
}

internal fun setShellItems(v: MutableState<List<String>>, value: List<String>) { v.value = value }

private fun setShellCount(v: MutableState<Long>, value: Long) { v.value = value }

private fun setShellAmount(v: MutableState<Double>, value: Double) { v.value = value }

private fun setShellVersion(v: MutableState<AppVersionDto?>, value: AppVersionDto?) {
  v.value = value
}

private fun setShellStage(v: MutableState<UpdateStage>, value: UpdateStage) { v.value = value }

private fun setShellFraction(v: MutableFloatState, value: Float) { v.floatValue = value }

private fun setShellNotice(v: MutableState<String?>, value: String?) { v.value = value }

private fun setShellTitle(v: MutableState<String?>, value: String?) { v.value = value }
