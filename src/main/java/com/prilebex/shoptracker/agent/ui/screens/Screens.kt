package com.prilebex.shoptracker.agent.ui.screens

import android.app.Activity
import android.content.*
import android.graphics.*
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.print.PrintHelper
import com.prilebex.shoptracker.agent.data.*
import com.prilebex.shoptracker.agent.ui.theme.*
import java.time.LocalDate

val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)

@Composable
fun Problem(text: String?) = text?.let { Text(it, color = Money.owed) }

@Composable
fun field(
    label: String, error: String? = null, keyboard: KeyboardOptions = KeyboardOptions.Default, secret: Boolean = false, initial: String? = null,
): String {
    // An initial value that comes after the screen opens fills the field again.
    var v by rememberSaveable(label, initial) { mutableStateOf(initial.orEmpty()) }
    HorizonField(v, { v = it }, label, error = error, keyboardOptions = keyboard, secret = secret)
    return v.trim()
}

@Composable
fun Buttons(vararg buttons: Pair<String, () -> Unit>) = Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
    buttons.forEachIndexed { i, (label, onClick) -> if (i == 0) Button(onClick) { Text(label) } else OutlinedButton(onClick) { Text(label) } }
}

@Composable
fun Choice(label: String, selected: Boolean, onClick: () -> Unit) = Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick)) {
    RadioButton(selected, null)
    Text(label)
}

enum class UpdateStage { Offered, Downloading, ReadyToInstall, Failed }

class Plan(val code: String, val label: String)

class Registration(val name: String, val email: String, val password: String, val plan: String?)

@Composable
fun SignInScreen(
    online: Boolean, onSignIn: (String, String) -> Unit, onBioSignIn: (() -> Unit)?, onCreateAccount: () -> Unit,
    onForgotPassword: () -> Unit, loading: Boolean, errorMessage: String?,
) = Page("Sign in") {
    val email = field("Email")
    val password = field("Password", secret = true)
    Problem(errorMessage)
    Button({ onSignIn(email, password) }, enabled = !loading) { Text("Sign in") }
    onBioSignIn?.let { TextButton(it) { Text("Sign in with fingerprint") } }
    TextButton(onCreateAccount) { Text("Create an account") }
    TextButton(onForgotPassword) { Text("Forgot your password?") }
}

@Composable
fun RegisterScreen(
    wideLayout: Size, online: Boolean, plans: List<Plan>?, loading: Boolean, errorMessage: String?,
    fieldErrors: Map<String, String>, onRegisterWithVerification: (Registration) -> Unit, onSignIn: () -> Unit,
) = Page("Create an account") {
    var plan by rememberSaveable { mutableStateOf<String?>(null) }
    val name = field("Your name", fieldErrors["name"])
    val email = field("Email", fieldErrors["email"])
    val password = field("Password", fieldErrors["password"], secret = true)
    plans?.forEach { Choice(it.label, plan == it.code) { plan = it.code } } ?: CircularProgressIndicator()
    Problem(fieldErrors["plan"] ?: errorMessage)
    Button({ onRegisterWithVerification(Registration(name, email, password, plan)) }, enabled = !loading) { Text("Create account") }
    TextButton(onSignIn) { Text("I have an account") }
}

@Composable
fun ForgotPasswordScreen(
    wideLayout: Size, online: Boolean, loading: Boolean, onSendCode: (String, (String?) -> Unit) -> Unit, onBack: () -> Unit,
) = Page("Forgot password") {
    var error by remember { mutableStateOf<String?>(null) }
    val email = field("Email")
    Problem(error)
    Button({ onSendCode(email) { error = it } }, enabled = !loading) { Text("Email me a code") }
    TextButton(onBack) { Text("Back to sign in") }
}

@Composable
fun ResetPasswordScreen(
    wideLayout: Size, online: Boolean, onReset: (String, String, (String?) -> Unit) -> Unit, onSuccess: () -> Unit,
) = Page("Set a new password") {
    var error by remember { mutableStateOf<String?>(null) }
    val code = field("Code from the email", keyboard = number)
    val password = field("New password", secret = true)
    Problem(error)
    Button({ onReset(code, password) { error = it; if (it == null) onSuccess() } }) { Text("Set password") }
}

@Composable
fun OnboardingWizard(
    wideLayout: Size, online: Boolean, showCommissionTerms: Boolean, registeredCircleType: String?, prefilledAgentPhone: String?,
    loading: Boolean, onComplete: (String, String, String, String, String, Double?, Double?, Double?) -> Unit,
) = Page("Set up your shop") {
    val v = listOf("Depot name", "Agent name", "Agent phone", "Telco", "Region")
        .map { field(it, initial = prefilledAgentPhone.takeIf { _ -> it == "Agent phone" }) }
    val terms = listOf("Mobile-money tariff (%)", "Cash tariff (%)", "Flat rate").map { if (showCommissionTerms) field(it, keyboard = number) else "" }
    Button(
        { onComplete(v[0], v[1], v[2], v[3], v[4], terms[0].toDoubleOrNull(), terms[1].toDoubleOrNull(), terms[2].toDoubleOrNull()) },
        enabled = !loading && v.all(String::isNotBlank),
    ) { Text("Finish set-up") }
}

@Composable
fun SalesScreen(
    size: Size, total: Double?, sales: List<Sale>?, onDayClose: () -> Unit, onReturns: () -> Unit, onSale: (Sale) -> Unit,
    fetched: Int, onNeedHistory: (Int) -> Unit,
) = Page("Today's sales") {
    Buttons("Day close" to onDayClose, "Returns" to onReturns)
    if (sales == null) return@Page CircularProgressIndicator()
    StatCard("TAKEN TODAY", money(total ?: 0.0))
    if (sales.isEmpty()) Text("No sales yet.")
    for (s in sales) {
        val where = if (s.queued) " · not sent yet" else ""
        Text("${s.date}  ${s.ref}  ${money(s.total)}$where", Modifier.fillMaxWidth().clickable { onSale(s) }.padding(vertical = S.md))
    }
    TextButton({ onNeedHistory(fetched + 7) }) { Text("Show earlier days") }
}

@Composable
fun SaleDetail(
    headOffice: Boolean, sale: Sale?, onReturn: () -> Unit, onReceipt: () -> Unit, isAdmin: Boolean, onVoid: (String) -> Unit,
    voidReasons: List<String>,
) = Page {
    if (sale == null) return@Page CircularProgressIndicator()
    Text(sale.lines(headOffice).joinToString("\n"))
    Buttons("Return" to onReturn, "Receipt" to onReceipt)
    if (isAdmin && sale.voided == null) {
        var reason by remember { mutableStateOf<String?>(null) }
        Text("Void this sale, because:")
        for (r in voidReasons) Choice(r, reason == r) { reason = r }
        Button({ onVoid(reason!!) }, enabled = reason != null) { Text("Void sale") }
    }
}

@Composable
fun ReceiptScreen(headOffice: Boolean, sale: Sale?, organisation: Organisation?, onPrint: () -> Unit, onBack: () -> Unit) = Page {
    val context = LocalContext.current
    val receipt = listOfNotNull(organisation?.name, organisation?.phone) + sale?.lines(headOffice).orEmpty()
    Text(receipt.joinToString("\n"), fontFamily = FontFamily.Monospace)
    Buttons("Print" to { print(context, receipt); onPrint() }, "Back" to onBack)
}

private fun Sale.lines(headOffice: Boolean) = listOfNotNull("Sale $transactionRef, $date", "Branch: $branch".takeIf { headOffice }) +
    lines.map { "${it.qty} x ${it.name}  ${money(it.qty * it.price)}" } + "Total  ${money(total)}" + payments.map { "${Tenders.label(it.method)}  ${money(it.amount)}" }

private fun print(context: Context, receipt: List<String>) {
    val page = Bitmap.createBitmap(400, 30 * receipt.size + 20, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(page).apply { drawColor(Color.WHITE) }
    receipt.forEachIndexed { i, line -> canvas.drawText(line, 10f, 30f * (i + 1), Paint().apply { textSize = 20f }) }
    PrintHelper(context).printBitmap("Receipt", page)
}

@Composable
fun ReturnsScreen(
    size: Size, headOffice: Boolean, sale: Sale?, onFindByReference: (String) -> Unit, canPinOverride: Boolean,
    returnReasons: List<String>, onReturn: (List<Pair<Int, Int>>, String, String, String?) -> Unit, onClose: () -> Unit,
) = Page("Returns") {
    if (sale == null) {
        val ref = field("Sale reference")
        Button({ onFindByReference(ref) }) { Text("Find the sale") }
    } else {
        var reason by remember { mutableStateOf<String?>(null) }
        Text("Sale ${sale.transactionRef}" + if (headOffice) ", ${sale.branch}" else "")
        val chosen = sale.lines.mapNotNull { l ->
            field("${l.name}: sold ${l.qty}, returned ${l.returned}", keyboard = number).toIntOrNull()?.takeIf { it > 0 }?.let { l.id to it }
        }
        for (r in returnReasons) Choice(r, reason == r) { reason = r }
        val note = field("Note")
        val pin = if (canPinOverride) field("Manager PIN", keyboard = number, secret = true) else null
        Button({ onReturn(chosen, reason!!, note, pin) }, enabled = chosen.isNotEmpty() && reason != null) { Text("Return") }
    }
    OutlinedButton(onClose) { Text("Close") }
}

@Composable
fun DayCloseScreen(
    headOffice: Boolean, categoriesMandatory: Boolean, categories: List<String>, signedIn: Boolean, reportableDays: Int,
    standing: DayStanding?, onLoadStanding: (String) -> Unit, onFinish: (String, Map<String, Double>, Double, Double, String) -> Unit,
) = Page("Day close") {
    var back by rememberSaveable { mutableIntStateOf(0) }
    val date = "${LocalDate.now().minusDays(back.toLong())}"
    LaunchedEffect(date) { onLoadStanding(date) }
    val sales = if (categoriesMandatory) categories else listOf("Sales total")
    Row {
        TextButton({ back++ }, enabled = back < reportableDays - 1) { Text("Earlier") }
        TextButton({ back-- }, enabled = back > 0) { Text("Later") }
    }
    Text(date)
    standing?.takeIf { it.date == date }?.run {
        KeyValue("Sales on Horizon", "$count, ${money(this.sales)}")
    }
    val amounts = (sales + "Expense" + "Takings").associateWith { field(it, keyboard = number).toDoubleOrNull() ?: 0.0 }
    val note = field("Note")
    Button({ onFinish(date, sales.associateWith(amounts::getValue), amounts.getValue("Expense"), amounts.getValue("Takings"), note) }) {
        Text("Close the day")
    }
}

data class CatalogueItem(
    val name: String, val category: String?, val sku: String, val barcode: String?,
    val price: Double, val cost: Double, val stock: Int, val reorderAt: Int,
) {
    /** In percent of the price. */
    val margin get() = if (price > 0) (price - cost) / price * 100 else 0.0
    val low get() = stock <= reorderAt
    val atCost get() = stock * cost
}

/** Screens "products", "product:SKU" and "product-new". */
@Composable
fun Products(screen: String, store: Store, onNavigate: (String) -> Unit) {
    val items = store.catalogue?.products.orEmpty()
    val item = items.find { "product:${it.sku}" == screen }
    if (screen == "product-new") {
        ProductForm(store) { onNavigate("products") }
    } else if (item != null) {
        Page(item.name) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) { ProductDetailStatRow(item) }
            ProductDetailIdentitySection(item)
            ProductDetailPriceSection(item)
        }
    } else {
        Page("Products") {
            Button({ onNavigate("product-new") }) { Text("Add a product") }
            for (p in items) {
                Text("${p.name}  ${p.sku}", Modifier.fillMaxWidth().clickable { onNavigate("product:${p.sku}") }.padding(vertical = S.md))
            }
        }
    }
}

@Composable
private fun ProductForm(store: Store, onSaved: () -> Unit) = Page("New product") {
    val (name, sku, barcode) = List(3) { remember { mutableStateOf("") } }
    val scanning = rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A barcode-scanner app reads the code; a cancelled scan leaves the field as it was.
    val scan = rememberLauncherForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) result.data?.getStringExtra("SCAN_RESULT")?.let { barcode.value = it.filter(Char::isDigit) }
        scanning.value = false
    }
    LaunchedEffect(scanning.value) {
        try {
            if (scanning.value) scan.launch(Intent("com.google.zxing.client.android.SCAN"))
        } catch (e: ActivityNotFoundException) {
            error = "No barcode scanner app is installed."
            scanning.value = false
        }
    }
    ProductFormSection(name, sku, barcode, scanning)
    Problem(error)
    Button({
        val item = CatalogueItem(name.value.trim(), null, sku.value.trim(), barcode.value.ifEmpty { null }, 0.0, 0.0, 0, 0)
        store.saveProduct(item) { error = it; if (it == null) onSaved() }
    }) { Text("Save") }
}
