/*
 * Runs as a periodic WorkManager job. doWork fetches the store manifest, keeps the installed apps
 * whose state reports an update, and posts a single notification listing their names that opens
 * MainActivity when tapped. schedule registers the job under the unique name update-check every 12
 * hours. Every path through doWork returns success, so WorkManager never counts a run as failed or
 * retries it early.
 */
package com.fenrolia.appstore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background check of the store that notifies when installed apps have updates. */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // A failed fetch posts nothing; the next period tries again.
        val m = Store.fetchManifest() ?: return Result.success()
        // Only each app's display name reaches the notification, joined with ", ", so two updates
        // read "Clima, Notas".
        val names = Store.states(applicationContext, m).filter { it.hasUpdate }.map { it.app.name }
        if (names.isEmpty()) return Result.success()
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android 8 and later need the channel to exist before notify. Creating a channel whose id
        // already exists keeps it, so calling this on every run is harmless.
        nm.createNotificationChannel(NotificationChannel("updates", "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The fixed id 1 makes each check replace the previous notification instead of adding
        // another one.
        nm.notify(1, Notification.Builder(applicationContext, "updates")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Actualizaciones disponibles")
            .setContentText(names.joinToString(", "))
            .setContentIntent(open).setAutoCancel(true).build())
        return Result.success()
    }

    companion object {
        /** Enqueues the periodic check once; an existing one is kept. */
        fun schedule(ctx: Context) {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("update-check", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UpdateWorker>(12, TimeUnit.HOURS).build())
        }
    }
}
