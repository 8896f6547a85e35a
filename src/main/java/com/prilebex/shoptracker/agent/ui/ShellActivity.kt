/*
 * Starts the app with one Store and picks what to show from its state: a splash screen (or a
 * stalled page after 15 seconds), the sign-in gate, setup, or the signed-in shell. The shell keeps
 * the current screen as a string key, reloads the store when the user comes back to the app, and
 * offers an app update when the server reports a newer version code. The update moves through the
 * UpdateStage values Offered, Downloading, ReadyToInstall and Failed, driven by button handlers
 * and by WorkManager progress from the unique download work. When install permission is missing,
 * the user is sent to the system switch and a lifecycle observer resumes the install when they
 * return. SalesArea turns screen keys into sales, receipt, return, day-close or sales-list
 * screens.
 */
package com.prilebex.shoptracker.agent.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.ReturnLine
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Tenders
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.ui.screens.*
import com.prilebex.shoptracker.agent.ui.shell.Role
import com.prilebex.shoptracker.agent.ui.theme.*
import com.prilebex.shoptracker.agent.work.UpdateDownloadWorker
import java.io.File
import kotlinx.coroutines.delay

/** Starts the app, with its one [Store]. */
class ShellActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WorkManager is set up by hand with a default configuration so that
        // WorkManager.getInstance in Shell has an instance; the guard matters because initializing
        // twice throws IllegalStateException.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        // The Store is built in onCreate, so a recreated activity gets a new one; every composable
        // below shares this instance.
        val store = Store(this)
        setContent {
            MaterialTheme {
                val account = store.account
                var stalled by remember { mutableStateOf(false) }
                // Runs once when this content first composes and stays true afterwards; it only
                // has an effect while the store is still starting.
                LaunchedEffect(Unit) { delay(15_000); stalled = true }
                when {
                    // The order of the branches matters: starting is checked before the account,
                    // and a null account is checked before setupDone is read.
                    store.starting -> if (stalled) Stalled(store) else Splash()
                    account == null -> OutsideTheShell { Gate(store) }
                    !account.setupDone -> OutsideTheShell { Setup(store) }
                    else -> Shell(store)
                }
            }
        }
    }
}

/** The signed-in app. */
@Composable
fun Shell(store: Store) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Screen key, kept across recreation; null means the sales list, keys starting with "product"
    // go to Products, and anything else goes to SalesArea.
    var screen by rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable because the user leaves the app for the system permission screen, and the activity
    // may be recreated before they return.
    val awaitingInstall = rememberSaveable { mutableStateOf(false) }
    // A plain remember, so after recreation the first resume is again treated as the screen
    // opening and does not trigger a reload.
    val resumedBefore = remember { mutableStateOf(false) }
    val version = remember { mutableStateOf<AppVersionDto?>(null) }
    // Builds two separate remembered states, destructured by position into message and
    // installerPath.
    val (message, installerPath) = List(2) { remember { mutableStateOf<String?>(null) } }
    val stage = remember { mutableStateOf(UpdateStage.Offered) }
    val progress = remember { mutableFloatStateOf(0f) }
    DisposableEffect(lifecycle) { onResumeRefresh(lifecycle, store, resumedBefore) }
    DisposableEffect(lifecycle) { onResumeInstall(lifecycle, context, awaitingInstall, message, version, installerPath, stage) }
    // Runs once: reloads the store, then shows the banner only for a strictly newer version code;
    // installed 41 and server 42 shows it, 42 and 42 does not.
    LaunchedEffect(Unit) {
        store.refreshAll()
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        store.latestVersion { if (it.versionCode > installed) setShellVersion(version, it) }
    }
    // Remembered so the same flow is collected across recompositions instead of a new query being
    // made each time.
    val work = remember { WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(UpdateDownloadWorker.NAME) }
    // Only the first WorkInfo of the unique download work is watched; with no work, info is null
    // and the effect below does nothing.
    val info = workInfoValue(work.collectAsState(emptyList())).firstOrNull()
    LaunchedEffect(info) {
        // Only a download started from the banner moves it on, not one left from an earlier run.
        if (stage.value == UpdateStage.Downloading) when (info?.state) {
            // The worker's progress fraction, read with a default of 0 when the key is absent.
            WorkInfo.State.RUNNING -> setShellFraction(progress, info.progress.getFloat(UpdateDownloadWorker.PROGRESS, 0f))
            WorkInfo.State.SUCCEEDED -> {
                // Uses the same version name, with the same "update" fallback, that
                // onDownloadClick passes to the worker.
                installerPath.value = Updater.file(context, version.value?.versionName ?: "update").path
                setShellStage(stage, UpdateStage.ReadyToInstall)
            }
            WorkInfo.State.FAILED -> {
                // Uses the worker's error text when it gives one, otherwise a generic retry
                // message.
                setShellNotice(message, info.outputData.getString(UpdateDownloadWorker.ERROR) ?: "The download failed. Try again.")
                setShellStage(stage, UpdateStage.Failed)
            }
            else -> {}
        }
    }
    Surface {
        Column(Modifier.safeDrawingPadding()) {
            Row {
                TextButton({ screen = null }) { Text("Sales") }
                TextButton({ screen = "products" }) { Text("Products") }
            }
            store.notice?.let { Text(it, Modifier.padding(S.md)) }
            // The update banner only appears once a newer version has been stored by the effect
            // above.
            version.value?.let { v ->
                val download = { onDownloadClick(v, context, message, stage, progress) }
                Text("Version ${v.versionName} is out.")
                message.value?.let { Text(it, color = Money.owed) }
                when (stage.value) {
                    UpdateStage.Offered -> Button(download) { Text("Download") }
                    // The lambda form reads the progress while drawing, so each progress change
                    // does not recompose the whole banner.
                    UpdateStage.Downloading -> LinearProgressIndicator({ progress.floatValue })
                    UpdateStage.ReadyToInstall ->
                        Button({ onInstallReady(installerPath.value?.let(::File), context, stage, message) }) { Text("Install") }
                    // Try again does not always download again: onInstallClick may ask for
                    // permission or reuse a file already on disk.
                    UpdateStage.Failed ->
                        Button({ onInstallClick(v, context, download, awaitingInstall, message, stage, installerPath) }) { Text("Try again") }
                }
            }
            // Copied to a local val so the delegated var can be smart-cast after the null check.
            val current = screen
            if (current?.startsWith("product") == true) {
                Products(current, store) { screen = it }
            } else {
                // headOffice is false when there is no account or the flag is false.
                SalesArea(current, windowSize(), store, store.account?.headOffice == true, { screen = it }, { screen = null })
            }
        }
    }
}

/**
 * Wraps Gate and Setup so they fill the screen with the theme background outside the shell layout.
 */
@Composable
private fun OutsideTheShell(
    content: @Composable () -> Unit,
) {
    // Full-screen background, with the content kept inside the safe drawing area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

// ── Stalled ────────────────────────────────────────────────────

@Composable
private fun Stalled(store: Store) {
    // Shown instead of Splash once 15 seconds have passed while the store is still starting.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Page {
            Text(
                text = "Still loading…",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = T.display,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── Splash ─────────────────────────────────────────────────────

@Composable
private fun Splash() {
    val steps = listOf(
        "Opening your shop…",
        "Fetching your branches…",
        "Getting today's figures…",
        "Nearly there…",
    )
    // Index into steps; remember resets it to the first message whenever the splash enters
    // composition again.
    var step by remember { mutableIntStateOf(0) }
    // Advances through the messages until the last one is shown.
    LaunchedEffect(Unit) {
        while (step < steps.lastIndex) {
            // With four messages the loop advances three times, so the last message appears after
            // about 6.6 seconds and then stays.
            delay(2_200)
            step++
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Horizon",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = T.display,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(S.xl))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(S.lg))
            Text(
                text = steps[step],
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = T.caption,
            )
        }
    }
}

/**
 * Used as the body of a DisposableEffect keyed on the lifecycle, so the observer is registered
 * again if the lifecycle owner changes.
 */
private fun DisposableEffectScope.onResumeRefresh(
    lifecycle: Lifecycle,
    store: Store,
    resumedBefore: MutableState<Boolean>,
): DisposableEffectResult {
    // The first resume is the screen opening; later ones mean the user came back, so reload.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (resumedBefore.value) {
                    store.refreshAll()
                } else {
                    resumedBefore.value = true
                }
            }
        }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a shell that has left composition from still
    // refreshing the store.
    return onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Picks the install back up after the permission screen, but only on a resume where an install is
 * pending and the permission is now granted. If the user returns without granting it, the flag
 * stays set and the waiting message stays visible.
 */
private fun DisposableEffectScope.onResumeInstall(
    lifecycle: Lifecycle,
    context: Context,
    awaitingInstall: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    latestVersion: MutableState<AppVersionDto?>,
    installerPath: MutableState<String?>,
    updateStage: MutableState<UpdateStage>,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                awaitingInstall.value &&
                Updater.canInstall(context)
            ) {
                // Cleared first so later resumes do not repeat this check.
                awaitingInstall.value = false
                errorMessage.value = null
                val v = latestVersion.value
                // With no version known, it looks for a file under the "update" fallback name with
                // no hash.
                val file =
                    Updater.alreadyDownloaded(
                        context,
                        v?.versionName ?: "update",
                        v?.sha256,
                    )
                if (file != null) {
                    installerPath.value = file.absolutePath
                    updateStage.value = UpdateStage.ReadyToInstall
                } else {
                    // Back to Offered, so the Download button shows again.
                    updateStage.value = UpdateStage.Offered
                }
            }
        }
    lifecycle.addObserver(observer)
    return onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Starts the background download for the offered version, or marks it Failed when the server gave
 * no usable URL.
 */
private fun onDownloadClick(
    v: AppVersionDto,
    context: Context,
    errorMessage: MutableState<String?>,
    updateStage: MutableState<UpdateStage>,
    progress: MutableFloatState,
) {
    val url = v.url
    // A null or blank URL goes to Failed, whose Try again button goes through onInstallClick and
    // comes back here.
    if (url.isNullOrBlank()) {
        errorMessage.value = "This update is not ready to download yet. Try again later."
        updateStage.value = UpdateStage.Failed
        return
    }
    errorMessage.value = null
    // Reset so the bar does not start from an earlier download's fraction.
    progress.floatValue = 0f
    // Set before the worker starts so that the WorkInfo effect, which only acts while Downloading,
    // handles the updates that follow.
    updateStage.value = UpdateStage.Downloading
    UpdateDownloadWorker.start(
        context,
        url,
        expectedSha256 = v.sha256,
        versionName = v.versionName ?: "update",
    )
}

/**
 * Handles Try again with the permission check first, so the user is asked for permission even when
 * a downloaded file already exists.
 */
private fun onInstallClick(
    v: AppVersionDto,
    context: Context,
    onDownload: () -> Unit,
    awaitingInstall: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    updateStage: MutableState<UpdateStage>,
    installerPath: MutableState<String?>,
) {
    // Looked up against the version's name and hash before the permission check; the result is
    // only used when install is already allowed.
    val file =
        Updater.alreadyDownloaded(
            context,
            v.versionName ?: "update",
            v.sha256,
        )
    if (!Updater.canInstall(context)) {
        // Installing needs the user to allow installs from this app. Send them to
        // that switch and remember we are waiting, so the install picks up by
        // itself when they come back.
        awaitingInstall.value = true
        errorMessage.value =
            "Waiting for your permission. Turn on \"Allow from this source\", then " +
            "come straight back — this carries on by itself."
        // Failed keeps the Try again button and the waiting message visible while the user is
        // away.
        updateStage.value = UpdateStage.Failed
        Updater.askForInstallPermission(context)
    } else if (file != null) {
        installerPath.value = file.absolutePath
        updateStage.value = UpdateStage.ReadyToInstall
    } else {
        // Nothing downloaded yet, so download it.
        onDownload()
    }
}

/**
 * Runs the installer for a downloaded file; on success the stage stays ReadyToInstall.
 */
private fun onInstallReady(
    file: File?,
    context: Context,
    updateStage: MutableState<UpdateStage>,
    errorMessage: MutableState<String?>,
) {
    // A missing installer path leaves no file to open, so the stage drops to Failed without a new
    // message.
    if (file == null) {
        updateStage.value = UpdateStage.Failed
    } else if (!Updater.canInstall(context)) {
        // Installing needs the "Install unknown apps" permission for this app;
        // send the user to that switch.
        errorMessage.value =
            "Android needs your permission to install this. Turn on \"Allow from " +
            "this source\", then press Install again."
        updateStage.value = UpdateStage.Failed
        Updater.askForInstallPermission(context)
    } else if (!Updater.install(context, file)) {
        errorMessage.value = "The installer would not open. Try again."
        updateStage.value = UpdateStage.Failed
    }
}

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
    // Dropping the "sales-" prefix makes "sales-receipt" and "receipt" open the same screen; null
    // and unknown keys fall through to the sales list.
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
                                // The screen leaves the sale before the sale is closed, and only
                                // after the store reports the void as done; a sale without a
                                // transactionRef is never voided.
                                onNavigate(null)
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
                        // A queued sale cannot be opened, so the user gets a notice instead of a
                        // screen change.
                        store.say(
                            "This one has not reached Horizon yet, so there is nothing to open. It is safe on the phone and goes up by itself.",
                        )
                    } else {
                        // Opens by the server reference when there is one, otherwise by the local
                        // reference.
                        store.openSale(sale.serverRef ?: sale.ref)
                        onNavigate("sale")
                    }
                },
                fetched = store.salesSpan,
                onNeedHistory = store::readSalesOver,
            )
    }
}

/**
 * Each of these helpers writes one value into the state holder it is given.
 */
private fun updateSplashValue(v: MutableIntState, value: Int) { v.intValue = value }

private fun setGateInput(v: MutableState<String>, value: String) { v.value = value }

private fun setGateMessage(v: MutableState<String>, value: String) { v.value = value }

private fun setGateTranslations(v: MutableState<Map<String, String>>, value: Map<String, String>) {
    v.value = value
}

/**
 * Internal, so other files in the module can call it.
 */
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

/**
 * Reading value during composition subscribes the caller, so the WorkInfo effect above sees each
 * new list of work states.
 */
private fun workInfoValue(
    state: State<List<WorkInfo>>,
): List<WorkInfo> = state.value
