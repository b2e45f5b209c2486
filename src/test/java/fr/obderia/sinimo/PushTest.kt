/*
 * Tests the push path: a message handed to the messaging service posts a system notification when
 * it carries gcm.n.* keys, and its other data keys reach the page as a contentAvailable event.
 * Notifications are read back through Robolectric's shadow NotificationManager, and page messages
 * through the recorded WebView URLs. Each test first logs in, opens the main screen and reports
 * the page ready, and only then pushes messages. The tests also cover a tap on a notification,
 * localized titles and bodies, a data-only message and the new-token callback.
 */
package fr.obderia.sinimo

import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import fr.obderia.nxnotification.AppFirebaseMessagingService
import fr.obderia.nxnotification.NxNotification
import fr.obderia.sinimo.interfaces.JsStatusInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : SinImoTest() {

    /**
     * Built and created once per test instance through Robolectric, so its onCreate has run. Every
     * push and the onNewToken call go to this same instance.
     */
    private val service by lazy { Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get() }
    /**
     * A getter, so each read lists every notification posted so far, including those from earlier
     * pushes in the same test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A message as Firebase hands it on: a notification block is sent as gcm.n.* keys. */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** The whole body, as the expanded notification shows it. */
    private fun body(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    /** The page reports it is ready, as its script does. */
    private fun ready(main: MainActivity) {
        val webview = main.findViewById<WebView>(R.id.mainWebview)
        (shadowOf(webview).getJavascriptInterface("nxDeviceStatus") as JsStatusInterface).notify("""{"status":"ready"}""")
    }

    @Test
    fun notificationIsShownAndItsTapOpensThePageAtItsPath() {
        // The controller is kept, rather than using open(), because the tap needs newIntent. It is
        // still added to screens, so stopHost destroys it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, login()).setup().also { screens += it }
        ready(controller.get())
        push("gcm.n.e" to "1", "gcm.n.title" to "Nouveau mandat", "gcm.n.body" to "Mandat 12 signé", "pathname" to "/mandates/12")

        // single() fails on zero notifications as well as on more than one.
        val shown = notifications.single()
        assertEquals("Nouveau mandat", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mandat 12 signé", body(shown))
        // The event reaches the page asynchronously, so the main looper is run until it appears.
        waitFor { pageMessages("event:contentAvailable").isNotEmpty() }
        // Only the plain data key is forwarded: the gcm.n.* keys are absent from the JSON.
        assertEquals("""{"pathname":"/mandates/12"}""", pageMessages("event:contentAvailable").last())

        // The tap: MainActivity is single-task, so the running one gets the intent.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        // The tap shows up as the page being sent to the notification's pathname.
        waitFor { pageMessages("href:/mandates/12").isNotEmpty() }
    }

    @Test
    fun localizedAndDataOnlyMessagesAndNewToken() {
        val main = open(MainActivity::class.java, login())
        ready(main)
        // With no gcm.n.* keys, nothing is posted and only the data goes to the page.
        push("type" to "sync")
        assertTrue(notifications.isEmpty())
        waitFor { pageMessages("event:contentAvailable").isNotEmpty() }
        assertEquals("""{"type":"sync"}""", pageMessages("event:contentAvailable").last())

        // The title key is formatted with the two args into "Signataire 1 sur 2". The body key has
        // no args and resolves to the plain app string.
        push("gcm.n.e" to "1", "gcm.n.title" to "x", "gcm.n.title_loc_key" to "signatories_number",
            "gcm.n.title_loc_args" to """["1","2"]""", "gcm.n.body_loc_key" to "notification_download_message")
        val shown = notifications.single()
        assertEquals("Signataire 1 sur 2", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_download_message), body(shown))
        // A key the app doesn't have leaves the plain text
        push("gcm.n.e" to "1", "gcm.n.title" to "Relance", "gcm.n.title_loc_key" to "absent_key")
        // last(), since an earlier notification is still posted and single() would fail.
        assertEquals("Relance", notifications.last().extras.getString(Notification.EXTRA_TITLE))

        var token: String? = null
        // The service hands the token to this callback.
        NxNotification.onNewToken = { token = it }
        service.onNewToken("token-1")
        assertEquals("token-1", token)
    }
}
