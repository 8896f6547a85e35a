package com.prilebex.shoptracker.agent.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.ui.screens.UpdateStage
import com.prilebex.shoptracker.agent.work.UpdateDownloadWorker
import java.io.File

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
    // Removing the observer on dispose stops it changing state after the effect has left.
    return onDispose { lifecycle.removeObserver(observer) }
}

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
                // Cleared first so later resumes do nothing; only the first return after asking
                // for permission moves the update on.
                awaitingInstall.value = false
                errorMessage.value = null
                val v = latestVersion.value
                // The "update" fallback matches the name the download is started with, so this
                // looks up the same file.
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
                    // No matching file is on disk, so offer the download again instead of
                    // installing.
                    updateStage.value = UpdateStage.Offered
                }
            }
        }
    lifecycle.addObserver(observer)
    return onDispose { lifecycle.removeObserver(observer) }
}

private fun onDownloadClick(
    v: AppVersionDto,
    context: Context,
    errorMessage: MutableState<String?>,
    updateStage: MutableState<UpdateStage>,
    progress: MutableFloatState,
) {
    val url = v.url
    // Without a URL the worker has nothing to fetch, so stop here with a message instead.
    if (url.isNullOrBlank()) {
        errorMessage.value = "This update is not ready to download yet. Try again later."
        updateStage.value = UpdateStage.Failed
        return
    }
    errorMessage.value = null
    // Reset before switching to Downloading so progress does not start from an earlier run's
    // value.
    progress.floatValue = 0f
    updateStage.value = UpdateStage.Downloading
    UpdateDownloadWorker.start(
        context,
        url,
        expectedSha256 = v.sha256,
        versionName = v.versionName ?: "update",
    )
}

private fun onInstallClick(
    v: AppVersionDto,
    context: Context,
    onDownload: () -> Unit,
    awaitingInstall: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    updateStage: MutableState<UpdateStage>,
    installerPath: MutableState<String?>,
) {
    val file =
        Updater.alreadyDownloaded(
            context,
            v.versionName ?: "update",
            v.sha256,
        )
    // Permission is checked before the file, so even an already downloaded file waits until
    // installs from this app are allowed.
    if (!Updater.canInstall(context)) {
        // Installing needs the user to allow installs from this app. Send them to
        // that switch and remember we are waiting, so the install picks up by
        // itself when they come back.
        awaitingInstall.value = true
        errorMessage.value =
            "Waiting for your permission. Turn on \"Allow from this source\", then " +
            "come straight back — this carries on by itself."
        // awaitingInstall stays true here, so the resume observer moves this stage on once
        // permission is granted.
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

private fun onInstallReady(
    file: File?,
    context: Context,
    updateStage: MutableState<UpdateStage>,
    errorMessage: MutableState<String?>,
) {
    // A null file ends in Failed without setting a new message.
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
