/*
 * Tests Notifications in three parts. channelFor maps each context string to one of five channels,
 * with unknown and null going to general. createChannels registers verification and deadlines at
 * default importance and the rest at low. show posts a notification whose tap opens MainActivity
 * at the openPath it was given, and posts nothing while notifications are off in ServerStore.
 */
package ke.co.skillsfolio.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Test
    fun contextsMapOntoChannelsOfTheirImportance() {
        val contexts = listOf(
            "evidence_reviewed", "evidence_pending", "deadline", "deadline_soon", "deadline_due",
            "inquiry", "opportunity", "employer_request", "announcement", "something_new", null,
        )
        assertEquals(
            listOf("verification", "verification", "deadlines", "deadlines", "deadlines",
                "opportunities", "opportunities", "opportunities", "announcements", "general", "general"),
            contexts.map(Notifications::channelFor),
        )
        Notifications.createChannels(app)
        val importance = notificationManager.notificationChannels.associate { it.id to it.importance }
        val default = NotificationManager.IMPORTANCE_DEFAULT
        val low = NotificationManager.IMPORTANCE_LOW
        assertEquals(
            mapOf("verification" to default, "deadlines" to default, "opportunities" to low, "announcements" to low, "general" to low),
            importance,
        )
    }

    @Test
    fun eachNotificationOpensTheAppAtItsOwnDeepLink() {
        // The two calls differ in every argument and both stay posted, each keeping its own
        // openPath.
        Notifications.show(app, "Due", "Unit 3", "deadline_due", "a", "/app?tab=portfolio")
        Notifications.show(app, "Queue", "New evidence", "evidence_pending", "b", "/app?tab=queue")
        val tapped = notificationManager.allNotifications
            .associate { it.extras.getString("android.title") to shadowOf(it.contentIntent).savedIntent }
        assertEquals(MainActivity::class.java.name, tapped["Due"]?.component?.className)
        assertEquals("/app?tab=portfolio", tapped["Due"]?.getStringExtra("openPath"))
        assertEquals("/app?tab=queue", tapped["Queue"]?.getStringExtra("openPath"))

        ServerStore.setNotificationsEnabled(app, false)
        // Called without the last argument; with notifications off nothing is added, so the count
        // stays at 2.
        Notifications.show(app, "Muted", "", "announcement", "c")
        assertEquals(2, notificationManager.size())
    }
}
