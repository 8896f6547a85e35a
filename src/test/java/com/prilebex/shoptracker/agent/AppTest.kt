/*
 * Robolectric UI tests drive ShellActivity against a Python stub server on localhost:8765, which
 * the companion starts once and waits for. The helpers POST JSON to /stub/<call> to seed accounts,
 * sales and settings, and read its state back to check what the app sent. Each test resets the
 * stub and WorkManager, then launches the activity, signed in or not. It then finds, fills and
 * taps Compose nodes by their visible text.
 */
package com.prilebex.shoptracker.agent

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle.State
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.work.testing.WorkManagerTestInitHelper
import com.prilebex.shoptracker.agent.ui.ShellActivity
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.*
import java.time.LocalDate

/** The jobs, from ShellActivity against the stand-in, on a screen that needs no scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * The rule launches nothing, because ActivityScenario starts the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app = getApplicationContext<android.app.Application>()

    companion object {
        init {
            // The stand-in runs beside the tests, for as long as they do.
            val horizon = ProcessBuilder("python3", "stubs/horizon.py").inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread(horizon::destroy))
            // This polls every 100 ms until the port accepts a connection, with no time limit, so
            // no test runs before the stub listens.
            while (runCatching { Socket("localhost", 8765).close() }.isFailure) Thread.sleep(100)
        }
    }

    /**
     * Setting doOutput makes each call a POST with the JSON body, and the reply is parsed as one
     * JSON object.
     */
    fun horizon(call: String, body: String = "{}") = (URL("http://localhost:8765/stub/$call").openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.write(body.toByteArray())
        JSONObject(inputStream.reader().readText())
    }

    fun state() = horizon("state")
    /**
     * This is the first sale in the stub's state, which the tests use to see what a void or return
     * changed.
     */
    fun sold() = state().getJSONArray("sales").getJSONObject(0)
    /**
     * The default sale R-1 comes to 2×45 + 10 = 100, which is the K 100.00 that dayClose expects.
     */
    fun sale(json: String = """"ref":"R-1","lines":[["Sugar",2,45],["Salt",1,10]]""") = horizon("sale", "{$json}")
    /**
     * more is spliced inside the object after the email, so it must start with a comma, as in
     * ,"role":"CASHIER".
     */
    fun account(email: String, more: String = "") = horizon("account", """{"email":"$email"$more}""").getString("token")

    @Before fun reset() {
        horizon("reset")
        // WorkManager outlives a test's application.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    fun launch(email: String? = "ann@shop.zm", more: String = ""): ActivityScenario<ShellActivity> {
        // commit writes the token before the activity starts and reads the preferences; with a
        // null email nothing is written.
        email?.let { app.getSharedPreferences("horizon", 0).edit().putString("token", account(it, more)).commit() }
        return ActivityScenario.launch(ShellActivity::class.java)
    }

    /**
     * Dropping to STARTED and back to RESUMED pauses and resumes the activity, as when a user
     * returns to the app.
     */
    fun comeBack(app: ActivityScenario<*>) = app.moveToState(State.STARTED).moveToState(State.RESUMED)
    /**
     * The true argument matches on substrings, so a part of a label is enough.
     */
    fun has(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()
    fun see(text: String) = rule.waitUntil(10_000) { has(text) }
    /**
     * This waits up to 10 s for the text, then clicks the first clickable node that contains it.
     */
    fun tap(text: String) { see(text); rule.onAllNodes(hasText(text, true) and hasClickAction())[0].performClick() }
    fun fill(vararg fields: Pair<String, String>) = fields.forEach { (label, value) ->
        see(label)
        // The node must both accept text and carry the label, and its content is replaced rather
        // than appended to.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    /** Also the README's start: what the app shows signed out is saved to target/start.png. */
    @Test fun signIn() {
        account("ann@shop.zm")
        launch(null)
        see("Forgot your password?")
        // The signed-out screen is written as a full-quality PNG.
        File("target/start.png").outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        fill("Email" to "ann@shop.zm", "Password" to "wrong1")
        tap("Sign in")
        see("That email and password do not match.")
        fill("Password" to "secret1")
        tap("Sign in")
        see("Today's sales")
    }

    @Test fun registerAndSetUp() {
        account("ann@shop.zm")
        launch(null)
        tap("Create an account")
        fill("Your name" to "Bwalya", "Email" to "ann@shop.zm", "Password" to "secret1")
        tap("Mobile-money booth")
        tap("Create account")
        see("An account already uses this email.")
        fill("Email" to "bw@shop.zm")
        tap("Create account")
        fill("Depot name" to "Kabwe", "Agent name" to "Bw", "Agent phone" to "0977", "Telco" to "MTN", "Region" to "C")
        // Choosing the booth type leaves no tariff field on the set-up form.
        assertFalse(has("tariff"))
        tap("Finish set-up")
        see("Today's sales")
        // A second launch with no token written still opens on the sales list.
        launch(null)
        see("Today's sales")
    }

    @Test fun forgotAndResetPassword() {
        account("ann@shop.zm")
        launch(null)
        tap("Forgot your password?")
        fill("Email" to "ann@shop.zm")
        tap("Email me a code")
        see("Set a new password")
        // The stub keeps the code it "emailed" in its state, keyed by address.
        fill("Code from the email" to state().getJSONObject("codes").getString("ann@shop.zm"), "New password" to "better2")
        tap("Set password")
        fill("Email" to "ann@shop.zm", "Password" to "better2")
        tap("Sign in")
        see("Today's sales")
    }

    @Test fun salesList() {
        sale()
        sale(""""ref":"R-0","lines":[["Bread",1,20]],"daysAgo":3""")
        sale(""""ref":"Q-1","lines":[["Tea",1,15]],"queued":true""")
        launch()
        // The total is 100 for R-1 plus 15 for the queued Q-1, while R-0 from three days ago is
        // left out.
        see("K 115.00")
        assertFalse(has("R-0"))
        tap("Show earlier days")
        tap("Q-1")
        see("has not reached Horizon")
        tap("R-0")
        see("1 x Bread")
    }

    @Test fun void() {
        sale()
        launch()
        tap("R-1")
        tap("Keyed in wrong")
        tap("Void sale")
        see("Sale voided.")
        assertEquals("Keyed in wrong", sold()["voided"])
    }

    @Test fun receipt() {
        sale()
        launch()
        tap("R-1")
        tap("Receipt")
        see("+260 977 000111")
        tap("Print")
        see("Today's sales")
        // Robolectric has no print service: PrintManager logs that when handed the receipt.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())
    }

    @Test fun returnNeedsThePinAndNoMoreThanWasSold() {
        sale()
        launch("cy@shop.zm", ""","role":"CASHIER"""")
        tap("Returns")
        fill("Sale reference" to "H-R-1")
        tap("Find the sale")
        val line = "Sugar: sold 2, returned 0"
        // Selling 2 and returning 3 is refused even with the right PIN.
        fill(line to "3", "Manager PIN" to "2580")
        tap("Damaged")
        tap("Return")
        see("You can't return more than was sold.")
        fill(line to "1", "Manager PIN" to "0000")
        tap("Return")
        see("That manager PIN is not right.")
        // The stub still shows nothing returned after both refusals.
        assertEquals(0, sold().getJSONArray("lines").getJSONObject(0)["returned"])
        fill("Manager PIN" to "2580")
        tap("Return")
        see("Sugar: sold 2, returned 1")
    }

    @Test fun dayClose() {
        sale()
        // This adds a product in category Drinks and makes categories mandatory, which brings a
        // Drinks field onto the close form.
        horizon("set", """{"categoriesMandatory":true,"products":[{"name":"Fanta","category":"Drinks","sku":"F1","price":8,"cost":6,"stock":9,"reorderAt":2}]}""")
        launch()
        tap("Day close")
        see("1, K 100.00")
        fill("Drinks" to "100", "Takings" to "95")
        tap("Close the day")
        see("Day recorded.")
        // Closed days are keyed by today's ISO date.
        assertEquals(95, state().getJSONObject("closed").getJSONObject("${LocalDate.now()}")["takings"])
    }

    @Test fun comingBackReloads() {
        val shell = launch()
        see("No sales yet.")
        sale()
        comeBack(shell)
        see("R-1")
    }

    @Test fun updateAsksForThePermissionThenOpensTheInstaller() {
        val installs = shadowOf(app.packageManager)
        // Install permission starts out refused, so Install has to send the user to settings
        // first.
        installs.setCanRequestPackageInstalls(false)
        val shell = launch()
        tap("Download")
        tap("Install")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        tap("Try again")
        see("Waiting for your permission")
        installs.setCanRequestPackageInstalls(true)
        comeBack(shell)
        tap("Install")
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test fun aDamagedDownloadFails() {
        // The stub is given an expected hash that the file will not match, so UpdateDownloadWorker
        // deletes it and reports its error.
        horizon("set", """{"sha":"${"0".repeat(64)}"}""")
        launch()
        tap("Download")
        see("does not match")
    }

    fun addProduct(sku: String) {
        tap("Products")
        tap("Add a product")
        fill("Name" to "Maize 25kg", "SKU" to sku)
        tap("Save")
    }

    @Test fun productFormAndDetail() {
        launch()
        addProduct("mz-25")
        addProduct("MZ-25")
        // The second SKU differs only in case, yet it counts as a duplicate.
        see("already uses the SKU MZ-25")
        tap("Products")
        tap("Maize 25kg  MZ-25")
        see("0.0%")
        see("at or below 0")
    }

    @Test fun aScanFillsTheBarcode() {
        launch().onActivity {
            tap("Products")
            tap("Add a product")
            tap("Scan the barcode")
            rule.waitForIdle()
            // The scanner's intent is answered with RESULT_OK and a SCAN_RESULT extra, as a
            // scanner app would return it.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, RESULT_OK, Intent().putExtra("SCAN_RESULT", "6009"))
        }
        see("6009")
    }
}
