/*
 * Robolectric tests of MainActivity, each with a fresh synchronous test WorkManager and a stored
 * server. They check the URL the WebView loads and that start-up creates the channels and enqueues
 * the unique polling work. They also check that the menu toggle cancels and re-enqueues that work,
 * and that switching servers opens the chooser in switch mode and finishes.
 */
package ke.co.skillsfolio.app

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // Must come before any launch, since onCreate schedules work through WorkManager.
        initWorkManager()
        ServerStore.setServer(app, "http://school.test", "School")
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun pollingStates() = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("skillsfolio-notifications").get().map { it.state }

    @Test
    fun showsTheServersWebAppAtTheOpenPath() {
        val plain = webViewOf(launch())
        // Without an openPath extra nothing is appended, so the stored URL loads as it is.
        assertEquals("http://school.test", shadowOf(plain).lastLoadedUrl)
        assertTrue(plain.settings.javaScriptEnabled)
        assertNotNull(shadowOf(plain).webViewClient)

        val deep = launch(Intent(app, MainActivity::class.java).putExtra("openPath", "/app?tab=queue"))
        assertEquals("http://school.test/app?tab=queue", shadowOf(webViewOf(deep)).lastLoadedUrl)
    }

    @Test
    fun startCreatesChannelsAndSchedulesPollingThatTheToggleCancels() {
        val activity = launch()
        val channels = notificationManager.notificationChannels
        // Five channels: verification, deadlines, opportunities, announcements and general, as
        // NotificationsTest maps them.
        assertEquals(5, channels.size)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), pollingStates())

        shadowOf(activity).clickMenuItem(R.id.notifications)
        assertFalse(ServerStore.notificationsEnabled(app))
        assertEquals(listOf(WorkInfo.State.CANCELLED), pollingStates())

        shadowOf(activity).clickMenuItem(R.id.notifications)
        assertTrue(ServerStore.notificationsEnabled(app))
        // Only membership is checked, because the list may still hold the cancelled entry beside
        // the new one.
        assertTrue(WorkInfo.State.ENQUEUED in pollingStates())
    }

    @Test
    fun switchServerOpensTheChooserAndFinishes() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.switch_server)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, started.component?.className)
        // The chooser must get the switch flag, or it would behave as on a first launch.
        assertTrue(started.getBooleanExtra(ConnectActivity.EXTRA_SWITCH, false))
        assertTrue(activity.isFinishing)
    }
}
