/*
 * Downloads an update file from a URL into the path that Updater.file gives for the version name,
 * publishing progress as it goes. It then checks the file's SHA-256 through
 * Updater.alreadyDownloaded and either succeeds or deletes the file and fails with a readable
 * message. start enqueues it as unique work under NAME.
 */
package com.prilebex.shoptracker.agent.work

import android.content.Context
import androidx.work.*
import com.prilebex.shoptracker.agent.data.Updater
import java.net.URL

class UpdateDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val name = inputData.getString("versionName")!!
        val file = Updater.file(applicationContext, name).apply { parentFile!!.mkdirs() }
        val c = URL(inputData.getString("url")).openConnection()
        c.getInputStream().use { input ->
            file.outputStream().use { out ->
                val buffer = ByteArray(65536)
                while (true) {
                    // A read of -1 at the end of the stream breaks out of the loop before anything
                    // is written.
                    out.write(buffer, 0, input.read(buffer).takeIf { it > 0 } ?: break)
                    // Progress is bytes on disk over the reported length, so 32768 of 65536 bytes
                    // gives 0.5.
                    setProgress(workDataOf(PROGRESS to file.length() / c.contentLengthLong.toFloat()))
                }
            }
        }
        if (Updater.alreadyDownloaded(applicationContext, name, inputData.getString("sha256")) != null) return Result.success()
        file.delete()
        return Result.failure(workDataOf(ERROR to "The download does not match its SHA-256. Try again."))
    }

    companion object {
        const val NAME = "app-update"
        const val PROGRESS = "progress"
        const val ERROR = "error"

        /**
         * REPLACE cancels any download already queued or running under NAME, so only the newest
         * request runs.
         */
        fun start(context: Context, url: String, expectedSha256: String?, versionName: String) = WorkManager.getInstance(context).enqueueUniqueWork(
            NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<UpdateDownloadWorker>().setInputData(workDataOf("url" to url, "sha256" to expectedSha256, "versionName" to versionName)).build(),
        )
    }
}
