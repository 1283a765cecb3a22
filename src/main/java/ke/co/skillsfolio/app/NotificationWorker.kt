package ke.co.skillsfolio.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Polls app_notifications.php in the background (WorkManager, periodic),
// authenticated with the same session cookie the WebView holds (see
// ServerStore.lastNotificationAt / notificationsEnabled for the local
// preference model).
class NotificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private data class Item(
        val title: String,
        val body: String,
        val context: String,
        val relatedKey: String,
        val createdAt: Long
    )

    /**
     * Every exit returns success except a failed fetch. A disabled toggle, missing cookie or
     * unparseable body only ends this run, and the periodic schedule still brings the next poll.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (!ServerStore.notificationsEnabled(applicationContext)) {
            return@withContext Result.success()
        }
        val serverUrl = ServerStore.serverUrl(applicationContext)
        val cookie = CookieManager.getInstance().getCookie(serverUrl)
        if (cookie.isNullOrBlank()) {
            // Not signed in inside the WebView - nothing to poll with yet.
            return@withContext Result.success()
        }
        /**
         * Network or non-2xx failures return retry so WorkManager backs off and re-runs soon. A
         * malformed body returns success because retrying would fetch the same bad
         * payload.
         */
        val json = runCatching { fetch("$serverUrl/api/app_notifications.php", cookie) }
            .getOrNull() ?: return@withContext Result.retry()
        val items = runCatching { parse(json) }.getOrNull() ?: return@withContext Result.success()
        if (items.isEmpty()) {
            return@withContext Result.success()
        }
        val lastSeen = ServerStore.lastNotificationAt(applicationContext)
        /**
         * The watermark advances to the newest item even when only five were shown, so older
         * unseen items in a burst are skipped for good rather than replayed later.
         */
        val newest = items.maxOf { it.createdAt }
        /**
         * A stored 0 means no poll has succeeded yet. Items whose createdAt is missing also parse
         * as 0 (optLong default), so they never pass the filter below.
         */
        if (lastSeen == 0L) {
            // Very first poll: don't backfill history - just
            // anchor the watermark at what already exists.
            ServerStore.setLastNotificationAt(applicationContext, newest)
            return@withContext Result.success()
        }
        /**
         * The comparison is strict, so an item whose createdAt equals the watermark counts as
         * already seen, even if it was not shown.
         */
        items.filter { it.createdAt > lastSeen }
            .sortedBy { it.createdAt }
            // Alarm-storm guard: never replay more than a few at once.
            .takeLast(5)
            .forEach { item ->
                Notifications.show(
                    applicationContext,
                    title = item.title,
                    body = item.body,
                    serverContext = item.context,
                    key = "${item.context}:${item.relatedKey}:${item.createdAt}",
                    deepLink = deepLinkFor(item.context)
                )
            }
        /**
         * This is written after show() has returned for each shown item. If the process dies
         * mid-loop, the watermark is not advanced and the next run may post the same keys again.
         * Equal keys replace the earlier notification instead of stacking.
         */
        ServerStore.setLastNotificationAt(applicationContext, newest)
        Result.success()
    }

    private fun fetch(url: String, cookie: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "SkillsfolioApp/1.0")
        try {
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(json: String): List<Item> {
        val root = JSONObject(json)
        // "notifications" is preferred over "items". Having neither gives an empty list, which
        // doWork treats as nothing new.
        val array = root.optJSONArray("notifications") ?: root.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Item>()
        for (i in 0 until array.length()) {
            // Non-object entries are skipped rather than failing the whole batch.
            val obj = array.optJSONObject(i) ?: continue
            out.add(
                Item(
                    title = obj.optString("title").ifBlank { "Skillsfolio" },
                    body = obj.optString("body"),
                    context = obj.optString("context"),
                    relatedKey = obj.optString("relatedKey"),
                    createdAt = obj.optLong("createdAt")
                )
            )
        }
        return out
    }

    // Destination path inside the web app for a given context, so the
    // notification taps straight into the right section. null means no
    // deep link for unknown contexts.
    private fun deepLinkFor(context: String): String? = when (context) {
        "deadline_due", "deadline_soon", "deadline" -> "/app?tab=portfolio"
        "evidence_reviewed" -> "/app?tab=portfolio"
        "evidence_pending" -> "/app?tab=queue"
        "opportunity", "inquiry" -> "/app?tab=opportunities"
        "announcement" -> "/app"
        else -> null
    }

    companion object {
        private const val WORK_NAME = "skillsfolio-notifications"

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest periodic interval WorkManager allows, so a smaller
            // value here would not poll any faster.
            val request = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already-enqueued request untouched, so calling schedule on every
            // launch never resets the timer. Changes to the interval or constraints only apply
            // after cancel().
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
