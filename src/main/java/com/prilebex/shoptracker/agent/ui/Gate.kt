/*
 * Routes a signed-out user among the sign-in, registration, forgot-password and reset-password
 * screens, then runs first-run onboarding before showing the shell. Gate keeps the active screen
 * as a saved string key and passes Store state (online, loading, public plans) to that screen.
 * Screen callbacks call Store methods, whose result callbacks either write error state or switch
 * screens. Setup loads the organisation, derives wizard options from the pending preset, and sets
 * a saved flag once completeSetup succeeds, so Shell replaces the wizard.
 */
package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.toPlan
import com.prilebex.shoptracker.agent.ui.screens.ForgotPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.OnboardingWizard
import com.prilebex.shoptracker.agent.ui.screens.RegisterScreen
import com.prilebex.shoptracker.agent.ui.screens.ResetPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.SignInScreen
import com.prilebex.shoptracker.agent.ui.theme.windowSize

// Sign-in gate that picks between the sign-in, register, forgot-password and reset screens.
@Composable
internal fun Gate(store: Store) {
    // Screen key survives configuration changes; any value other than "register", "forgot" or
    // "reset" falls through to the sign-in branch.
    val screen = rememberSaveable { mutableStateOf("signin") }
    // Shared by the register and sign-in screens; each submit clears it before calling Store, so
    // old text is not shown while the new request runs.
    val errorMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so field errors are lost on recreation while errorMessage is kept.
    val fieldErrors = remember { mutableStateOf(emptyMap<String, String>()) }
    val size = windowSize()
    // Pull the public plan catalogue so the self-registration plan picker is populated.
    LaunchedEffect(Unit) { store.loadPublicPlans() }
    // In the "forgot" branch, a null result from forgotPassword moves to "reset", while any
    // non-null value only goes back to the screen through reply.
    when (screen.value) {
        "register" -> RegisterScreen(
            wideLayout = size,
            online = store.online,
            plans = store.publicPlans?.map { it.toPlan() },
            loading = store.loading,
            errorMessage = errorMessage.value,
            fieldErrors = fieldErrors.value,
            onRegisterWithVerification = { registration ->
                errorMessage.value = null
                fieldErrors.value = emptyMap()
                store.register(registration) { message, fields ->
                    errorMessage.value = message
                    // Store reports a general message plus a per-field map, and RegisterScreen
                    // shows both.
                    fieldErrors.value = fields
                }
            },
            onSignIn = { screen.value = "signin" },
        )
        "forgot" -> ForgotPasswordScreen(
            wideLayout = size,
            online = store.online,
            loading = store.loading,
            onSendCode = { email, reply ->
                store.forgotPassword(email) { reply(it); if (it == null) screen.value = "reset" }
            },
            onBack = { screen.value = "signin" },
        )
        "reset" -> ResetPasswordScreen(
            wideLayout = size,
            online = store.online,
            onReset = store::resetPassword,
            onSuccess = { screen.value = "signin" },
        )
        else -> SignInScreen(
            online = store.online,
            onSignIn = { email, password ->
                errorMessage.value = null
                store.signIn(email, password) { message -> errorMessage.value = message }
            },
            onBioSignIn = null,
            onCreateAccount = { screen.value = "register" },
            onForgotPassword = { screen.value = "forgot" },
            loading = store.loading,
            errorMessage = errorMessage.value,
        )
    }
}

// Shows the onboarding wizard until setup completes, then hands over to the shell.
@Composable
internal fun Setup(store: Store) {
    val wideLayout = windowSize()
    // Saved, so a recreated activity goes straight to the shell after setup has completed.
    val finished = rememberSaveable { mutableStateOf(false) }
    if (finished.value) {
        Shell(store)
        // Returning here skips the wizard and its organisation load.
        return
    }
    // Used both as the wizard's registered circle type and as the circleType passed to
    // completeSetup, so both see the same preset.
    val circleType = store.pendingPreset
    // Keyed on Unit, so the load runs once when Setup enters the wizard path.
    LaunchedEffect(Unit) { store.loadOrganisation() }
    // Commission terms are hidden only for "momo_booth", and a null preset still shows them.
    val showCommissionTerms = circleType != "momo_booth"
    // Pre-fill the agent phone from the organisation when one is saved.
    val preFilledPhone = store.organisation?.phone?.takeIf { it.isNotBlank() }
    OnboardingWizard(
        wideLayout = wideLayout,
        online = store.online,
        showCommissionTerms = showCommissionTerms,
        registeredCircleType = circleType,
        prefilledAgentPhone = preFilledPhone,
        loading = store.loading,
        onComplete = { depot, agentName, agentPhone, telcoType, region, momoTariff, cashTariff, rateFlat ->
            store.completeSetup(
                depotName = depot,
                agentName = agentName,
                agentPhone = agentPhone,
                circleType = circleType,
                telcoType = telcoType,
                region = region,
                momoTariff = momoTariff,
                cashTariff = cashTariff,
                rateFlat = rateFlat,
            ) { finished.value = true }
        },
    )
}
