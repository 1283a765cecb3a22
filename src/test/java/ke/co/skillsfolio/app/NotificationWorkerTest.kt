/*
 * Tests NotificationWorker against a loopback HTTP server whose notifications endpoint answers
 * with the status and body the test sets. The server records each request's Cookie header. setUp
 * stores this server as the chosen one and gives the WebView cookie store a session cookie for it,
 * which the worker's requests are expected to carry. One test drives the scheduled periodic work
 * with the WorkManager test driver; the other calls doWork directly for each poll outcome.
 */
package ke.co.skillsfolio.app

import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {

    /**
     * Port 0 lets the system pick a free port, read back for the URL below.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val url = "http://127.0.0.1:${server.address.port}"
    private var status = 200
    private var body = ""
    /**
     * A null entry records a request that had no Cookie header.
     */
    private val cookies = mutableListOf<String?>()

    @Before
    fun setUp() {
        server.createContext("/api/app_notifications.php") { exchange ->
            cookies += exchange.requestHeaders.getFirst("Cookie")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        initWorkManager()
        ServerStore.setServer(app, url, "Stand-in")
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Builds {"notifications":[...]} with one evidence_pending item per createdAt, titled "n" plus
     * the value.
     */
    private fun items(vararg createdAt: Long) = createdAt.joinToString(",", """{"notifications":[""", "]}") {
        """{"title":"n$it","body":"b","context":"evidence_pending","relatedKey":"k","createdAt":$it}"""
    }

    private fun posted() = notificationManager.allNotifications

    @Test
    fun scheduledPollingAnchorsThenPostsTheNewestFive() {
        body = items(1000, 2000)
        NotificationWorker.schedule(app)
        // single() holds because scheduling leaves exactly one entry under the unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("skillsfolio-notifications").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // A run counts as done once the watermark is stored and the periodic work is back to
        // ENQUEUED for its next period.
        fun ranTo(watermark: Long) = idleUntil {
            ServerStore.lastNotificationAt(app) == watermark &&
                WorkManager.getInstance(app).getWorkInfoById(work).get()?.state == WorkInfo.State.ENQUEUED
        }
        driver.setAllConstraintsMet(work)
        // With the watermark at 0, the first run only records the newest createdAt, 2000, and
        // posts nothing.
        ranTo(2000)
        assertEquals(listOf<String?>("PHPSESSID=abc"), cookies)
        assertEquals(0, posted().size)

        // Six of these eight items are newer than 2000; only the newest five, 4000 to 9000, should
        // be posted, leaving out 3000, and the watermark moves to 9000.
        body = items(3000, 9000, 4000, 8000, 2000, 5000, 7000, 1000)
        driver.setPeriodDelayMet(work)
        driver.setAllConstraintsMet(work)
        ranTo(9000)
        // Sorted by title because posting order is not asserted.
        val shown = posted().sortedBy { it.extras.getString("android.title") }
        assertEquals(listOf("n4000", "n5000", "n7000", "n8000", "n9000"), shown.map { it.extras.getString("android.title") })
        shown.forEach {
            assertEquals("verification", it.channelId)
            // evidence_pending maps to the verification channel and opens the queue tab.
            assertEquals("/app?tab=queue", shadowOf(it.contentIntent).savedIntent.getStringExtra("openPath"))
        }
    }

    @Test
    fun pollOutcomes() = runBlocking {
        suspend fun poll() = TestListenableWorkerBuilder<NotificationWorker>(app).build().doWork()
        // A non-zero watermark keeps these polls from being treated as a first run.
        ServerStore.setLastNotificationAt(app, 1000)

        ServerStore.setNotificationsEnabled(app, false)
        assertEquals(Result.success(), poll())
        ServerStore.setNotificationsEnabled(app, true)
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(Result.success(), poll())
        // No recorded request shows that neither the disabled poll nor the cookieless poll reached
        // the server.
        assertEquals(0, cookies.size)

        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
        status = 500
        // A server error asks WorkManager to retry.
        assertEquals(Result.retry(), poll())
        status = 200
        body = "<html>not json</html>"
        assertEquals(Result.success(), poll())
        // A body that is not JSON counts as success and leaves the watermark untouched.
        assertEquals(1000L, ServerStore.lastNotificationAt(app))

        // The "items" key is read too; the string and number entries are skipped, and the empty
        // title falls back to "Skillsfolio". Its createdAt of 2000 is above 1000, so it is posted.
        body = """{"items":["text",7,{"title":"","createdAt":2000}]}"""
        assertEquals(Result.success(), poll())
        assertEquals(listOf("Skillsfolio"), posted().map { it.extras.getString("android.title") })
        assertEquals(2000L, ServerStore.lastNotificationAt(app))

        server.stop(0)
        // With the server stopped the connection fails, which also gives retry.
        assertEquals(Result.retry(), poll())
    }
}
