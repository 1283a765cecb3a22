/*
 * Robolectric tests of the server chooser, ConnectActivity, driven through its views by id. launch
 * builds it with EXTRA_SWITCH set as asked and runs it to resumed. awaitSearch takes a re-enabled
 * find button as the end of a search. openedApp requires both finishing and a started
 * MainActivity. Discovery replies come from respond on the loopback address, and stored choices
 * are read back through ServerStore.
 */
package ke.co.skillsfolio.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    private fun launch(switch: Boolean = false) = Robolectric.buildActivity(
        ConnectActivity::class.java,
        Intent(app, ConnectActivity::class.java).putExtra(ConnectActivity.EXTRA_SWITCH, switch),
    ).setup().get()

    private fun ConnectActivity.status() = requireViewById<TextView>(R.id.status).text.toString()

    private fun ConnectActivity.awaitSearch() = idleUntil { requireViewById<Button>(R.id.findButton).isEnabled }

    /**
     * Both checks are needed, since finishing alone would also pass for a chooser that closed
     * without opening the app.
     */
    private fun ConnectActivity.openedApp(): Boolean =
        isFinishing && shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun plainLaunchWithChosenServerOpensTheApp() {
        ServerStore.setServer(app, "http://school.test", "School")
        // Only created, without the switch extra: with a server stored, the chooser goes straight
        // to MainActivity, and the null status view shows no layout was set.
        val activity = Robolectric.buildActivity(ConnectActivity::class.java).create().get()
        assertTrue(activity.openedApp())
        assertNull(activity.findViewById<View>(R.id.status))
    }

    @Test
    fun firstLaunchSearchesAndPrefillsOnlyATypedAddress() {
        val first = launch()
        // With nothing stored the box stays empty rather than showing ONLINE_URL, a search starts
        // at once, and with no responder open it ends on the no-servers message.
        assertEquals("", first.requireViewById<EditText>(R.id.addressInput).text.toString())
        assertEquals(app.getString(R.string.looking_for_servers), first.status())
        first.awaitSearch()
        assertEquals(app.getString(R.string.no_servers_found), first.status())
        assertFalse(first.isFinishing)

        ServerStore.setServer(app, "http://school.test:8080", "School")
        // Once a server is stored, switch mode pre-fills its URL.
        assertEquals("http://school.test:8080", launch(switch = true).requireViewById<EditText>(R.id.addressInput).text.toString())
    }

    @Test
    fun findListsServersAndTappingOneOpensIt() {
        val activity = launch().apply { awaitSearch() }
        respond("""{$MAGIC,"name":"Campus","port":8080,"running":true}""").use {
            activity.requireViewById<Button>(R.id.findButton).performClick()
            activity.awaitSearch()
        }
        val list = activity.requireViewById<ListView>(R.id.serverList)
        assertEquals(View.VISIBLE, list.visibility)
        // Each list entry is the name and the URL on two lines.
        assertEquals(listOf("Campus\nhttp://127.0.0.1:8080"), (0 until list.count).map { list.adapter.getItem(it) })
        assertEquals("1 server found", activity.status())

        // A tap stores both the URL and the name before opening the app.
        shadowOf(list).performItemClick(0)
        assertEquals("http://127.0.0.1:8080", ServerStore.serverUrl(app))
        assertEquals("Campus", ServerStore.serverName(app))
        assertTrue(activity.openedApp())
    }

    @Test
    fun onlineAndTypedAddressesAreStoredAndBlankIsRefused() {
        val typed = launch()
        typed.requireViewById<Button>(R.id.connectButton).performClick()
        assertEquals(app.getString(R.string.enter_address_first), typed.status())
        assertFalse(ServerStore.hasChosenServer(app))
        assertFalse(typed.isFinishing)

        typed.requireViewById<EditText>(R.id.addressInput).setText(" school.test:8080/ ")
        typed.requireViewById<Button>(R.id.connectButton).performClick()
        assertEquals("http://school.test:8080", ServerStore.serverUrl(app))
        assertTrue(typed.openedApp())

        // The online URL differs from the school one, so choosing it must clear this 5000 back to
        // 0.
        ServerStore.setLastNotificationAt(app, 5000)
        val online = launch(switch = true)
        online.requireViewById<Button>(R.id.useOnlineButton).performClick()
        assertEquals("https://online-server.example", ServerStore.serverUrl(app))
        assertEquals(0L, ServerStore.lastNotificationAt(app))
        assertTrue(online.openedApp())
    }

    @Test
    fun switchOffersToKeepTheCurrentServer() {
        ServerStore.setServer(app, "http://school.test", "School")
        val keep = launch(switch = true)
        val cancel = keep.requireViewById<Button>(R.id.cancelButton)
        assertEquals(View.VISIBLE, cancel.visibility)
        // The cancel button names the stored server.
        assertEquals("Keep School", cancel.text.toString())
        cancel.performClick()
        assertTrue(keep.openedApp())

        val back = launch(switch = true)
        // Back in switch mode also returns to the app and leaves the stored server as it was.
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.openedApp())
        assertEquals("http://school.test", ServerStore.serverUrl(app))
    }
}
