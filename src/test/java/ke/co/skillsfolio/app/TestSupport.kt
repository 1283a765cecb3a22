/*
 * Helpers shared by the Robolectric tests: the application, a shadow of its NotificationManager
 * and a fresh WorkManager that runs work synchronously. There is also a polling wait on the main
 * looper, the activity's WebView, and a UDP responder on the discovery port. MAGIC is the JSON
 * member every valid server reply carries.
 */
package ke.co.skillsfolio.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

val notificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** A test WorkManager in place of the one a previous test left behind. */
fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
)

/** Runs the main looper until [done] holds, for work that other threads finish (a 2.5 s search). */
fun idleUntil(done: () -> Boolean) {
    // 100 rounds of idling plus a 100 ms sleep bound the wait at about 10 s before failing.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
    }
    fail("timed out")
}

/**
 * MainActivity passes its WebView straight to setContentView, so it is the content view's first
 * child.
 */
fun webViewOf(activity: Activity) =
    activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Answers every discovery probe that reaches 127.0.0.1:45678 with [replies], until closed. */
fun respond(vararg replies: String): DatagramSocket {
    // Binding fails while an earlier responder is still open, hence callers close it with use.
    val socket = DatagramSocket(45678, InetAddress.getLoopbackAddress())
    val encoded = replies.map { it.toByteArray() }
    thread(isDaemon = true) {
        // A longer datagram is cut to 64 bytes and then fails the comparison.
        val buffer = ByteArray(64)
        // Closing the socket makes receive throw, and runCatching turns that into a quiet end of
        // the thread.
        runCatching {
            while (true) {
                val probe = DatagramPacket(buffer, buffer.size).also(socket::receive)
                if (String(probe.data, 0, probe.length) != "SKILLSFOLIO-DISCOVER-V1") continue
                // Every reply goes back to the probe's sender, so one probe delivers the whole
                // set.
                encoded.forEach { socket.send(DatagramPacket(it, it.size, probe.socketAddress)) }
            }
        }
    }
    return socket
}

const val MAGIC = "\"magic\":\"SKILLSFOLIO-SERVER-V1\""
