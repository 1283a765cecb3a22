/*
 * Sorts server notification contexts into five Android channels and posts notifications that
 * reopen MainActivity when tapped. On Android O and later, createChannels has to run before show,
 * or posts to an unregistered channel are dropped. show checks ServerStore.notificationsEnabled,
 * picks the channel with channelFor, and attaches an optional "openPath" extra. The caller's key,
 * hashed, is both the PendingIntent request code and the notification id, so posting the same key
 * again replaces the earlier notification.
 */
package ke.co.skillsfolio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifications {
    /**
     * The system stores channels by these ids, so renaming an id creates a new channel instead of
     * changing the old one.
     */
    const val CHANNEL_VERIFICATION = "verification"
    const val CHANNEL_DEADLINES = "deadlines"
    const val CHANNEL_OPPORTUNITIES = "opportunities"
    const val CHANNEL_ANNOUNCEMENTS = "announcements"
    const val CHANNEL_GENERAL = "general"

    // Maps the server's notification "context" string (see
    // app_notifications.php) onto an Android notification channel.
    fun channelFor(context: String?) = when (context) {
        "evidence_reviewed", "evidence_pending" -> CHANNEL_VERIFICATION
        "deadline", "deadline_soon", "deadline_due" -> CHANNEL_DEADLINES
        "inquiry", "opportunity" -> CHANNEL_OPPORTUNITIES
        "employer_request" -> CHANNEL_OPPORTUNITIES
        "announcement" -> CHANNEL_ANNOUNCEMENTS
        else -> CHANNEL_GENERAL
    }

    fun createChannels(context: Context) {
        // Channels exist only from Android O; on older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Verification and deadlines get default importance; the other three get low importance
        // and arrive silently. Re-creating an existing channel updates its name and description
        // but keeps the importance already set.
        listOf(
            Triple(CHANNEL_VERIFICATION, "Evidence & verification", "When a trainer verifies your evidence, asks for a revision, or marks it."),
            Triple(CHANNEL_DEADLINES, "Deadlines", "Reminders that a unit's evidence is due soon, or overdue."),
            Triple(CHANNEL_OPPORTUNITIES, "Jobs & employers", "When an employer views your portfolio or sends you a message."),
            Triple(CHANNEL_ANNOUNCEMENTS, "Announcements", "Notices from your institution or the national administrator."),
            Triple(CHANNEL_GENERAL, "Everything else", "Anything that does not fit the categories above.")
        ).forEach { (id, name, description) ->
            val channel = NotificationChannel(
                id,
                name,
                if (id == CHANNEL_VERIFICATION || id == CHANNEL_DEADLINES) {
                    NotificationManager.IMPORTANCE_DEFAULT
                } else {
                    NotificationManager.IMPORTANCE_LOW
                }
            ).apply { this.description = description }
            manager.createNotificationChannel(channel)
        }
    }

    fun show(
        context: Context,
        title: String,
        body: String,
        serverContext: String?,
        key: String,
        deepLink: String? = null
    ) {
        // This check makes the opt-out apply to every notification posted through show.
        if (!ServerStore.notificationsEnabled(context)) return
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when context is not an activity; CLEAR_TOP reuses an existing
            // MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (deepLink != null) putExtra("openPath", deepLink)
        }
        // FLAG_UPDATE_CURRENT refreshes the openPath extra when a key repeats.
        val pendingIntent = PendingIntent.getActivity(
            context,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The priority below matches the channel importance, because devices before O use priority
        // instead of channels.
        val notification = NotificationCompat.Builder(context, channelFor(serverContext))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(
                if (channelFor(serverContext) == CHANNEL_VERIFICATION || channelFor(serverContext) == CHANNEL_DEADLINES) {
                    NotificationCompat.PRIORITY_DEFAULT
                } else {
                    NotificationCompat.PRIORITY_LOW
                }
            )
            .build()
        // Any exception from notify is discarded, so a failed post never reaches the caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(key.hashCode(), notification)
        }
    }
}
