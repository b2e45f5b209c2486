/*
 * Drives MainActivity, its WebView page bridge and SettingsActivity under Robolectric. The tests
 * play the page by calling the JavaScript interfaces registered on the WebView. js looks one up by
 * name, calls it, then runs the main looper so the work it posted completes. The app's answers are
 * read back per channel through pageMessages, built on the URLs recorded in
 * RecordingWebView.loaded. Each test opens a screen after logging in. closeScreen destroys it
 * afterwards, and settle waits for the background jobs so their messages do not land
 * mid-assertion.
 */
package fr.obderia.sinimo

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.R.id.snackbar_action as SNACKBAR_ACTION
import fr.obderia.sinimo.interfaces.JsAlertInterface
import fr.obderia.sinimo.interfaces.JsStatusInterface
import fr.obderia.sinimo.interfaces.JsUiInterface
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.VersionManager
import fr.obderia.sinimo.managers.data.IntentNotifData
import fr.obderia.sinimo.views.CacheSeekBar
import java.time.Duration
import kotlinx.android.synthetic.main.activity_webview.mainBackBtn
import kotlinx.android.synthetic.main.activity_webview.mainHelpBtn
import kotlinx.android.synthetic.main.activity_webview.mainMenuBtn
import kotlinx.android.synthetic.main.activity_webview.mainTitleTv
import kotlinx.android.synthetic.main.activity_webview.mainWebview
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class MainScreenTest : SinImoTest() {
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    /**
     * The URL the screen loads. Counting it in RecordingWebView.loaded counts the initial load
     * plus any reloads.
     */
    private val page = "http://127.0.0.1:8080/?embeddedWebview=true&platform=android"

    /**
     * Registers the controller in screens and keeps it as screen, so main always refers to the
     * screen opened last.
     */
    private fun open(intent: Intent = login()) = Robolectric.buildActivity(MainActivity::class.java, intent).also { screens += it }.setup().also { screen = it }

    /** Calls the page's bridge [name].[call] and lets the main thread run what it posted. */
    private fun <T> js(name: String, call: T.() -> Unit) {
        // The cast is unchecked. T must match the interface registered under name, or the call
        // fails with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        (shadowOf(main.mainWebview).getJavascriptInterface(name) as T).call()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The status the page sends once loaded. The messages the app holds back are only delivered
     * after it.
     */
    private fun ready() = js<JsStatusInterface>("nxDeviceStatus") { notify("""{"status":"ready"}""") }

    /** Closes the screen, so it leaves EventBus, the network callbacks and the snackbar queue to the next test. */
    @After
    fun closeScreen() {
        // Skips tests that opened no screen or already destroyed their own.
        if (::screen.isInitialized && !main.isDestroyed) screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the one-time work the login and the screen enqueued has run. */
    private fun settle() = waitFor(90) {
        // Holds once no job is running or blocked and every remaining job is enqueued only for a
        // later run.
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED))
            .get().all { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() }
    }

    /**
     * Each click shows a new popup, so every call returns the menu built from the current config.
     */
    private fun menu() = main.mainMenuBtn!!.performClick().let { ShadowPopupMenu.getLatestPopupMenu().menu }

    @Test
    fun pageReadyPushesTheStoredUserAgencyAndSubscriptionThenResumeEvents() {
        open()
        settle()
        assertEquals(listOf("{}"), pageMessages("event:resume"))
        // The jobs stored and announced them, but the page had not said it was ready.
        assertTrue(pageMessages("user:userInfos").isEmpty())
        // Clears the recorded URLs so the checks below see only what ready() caused.
        RecordingWebView.loaded.clear()
        ready()
        assertTrue(pageMessages("user:userInfos").first().contains("\"login\":\"agent@agence-exemple.test\""))
        assertTrue(pageMessages("user:agencyInfos").first().contains("\"commercial_name\":\"Agence Exemple\""))
        assertTrue(pageMessages("user:subscriptionInfos").first().contains("\"credits\":120"))
        assertEquals("{}", pageMessages("synchro:success").first())
        assertTrue(pageMessages("user:userChanged").isEmpty())
        // A pause then resume sends event:resume again; the clearing above makes this the only
        // one.
        screen.pause().resume()
        assertEquals(listOf("{}"), pageMessages("event:resume"))
    }

    @Test
    fun queuedNotificationsReachThePageOnceReadyAndEmptyOnesAreDropped() {
        login()
        // The IntentNotifData passed here carries the path to open once the page is ready.
        open(MainActivity.newInstance(app, true, IntentNotifData("/dossiers/12")))
        // A push notification's data, then one with neither path nor content.
        EventBus.getDefault().post(IntentNotifData(content = """{"type":"message"}"""))
        // A notification with neither a path nor content must be dropped.
        EventBus.getDefault().post(IntentNotifData(pathName = ""))
        assertTrue(pageMessages("href:/dossiers/12").isEmpty())
        ready()
        // With the true flag passed to newInstance, the page receives user:userChanged once it is
        // ready.
        assertEquals(listOf("{}"), pageMessages("user:userChanged"))
        assertEquals(listOf("{}"), pageMessages("href:/dossiers/12"))
        assertEquals("""{"type":"message"}""", pageMessages("event:contentAvailable").first())
        // No message may go out on an empty href: channel or an empty channel.
        assertTrue(RecordingWebView.loaded.none { it.contains("(`href:`") || it.contains("(``") })
        ready()
        // The second ready does not resend the queue, so each queued notification reaches the page
        // once.
        assertEquals(1, pageMessages("href:/dossiers/12").size)
    }

    @Test
    fun pageUiConfigSetsTheToolbarAndAMenuWhoseItemsPostTheirChannels() {
        open()
        js<JsUiInterface>("nxDeviceUi") {
            // An item with a channel posts that channel. The reload action loads the page again.
            uiConfig("""{"title":"Dossiers","backVisibility":true,"menu":[{"title":"Exporter","channel":"menu:export"},{"title":"Recharger","action":"reload"}]}""")
        }
        assertEquals("Dossiers", main.mainTitleTv!!.text.toString())
        assertEquals(View.VISIBLE, main.mainBackBtn!!.visibility)
        val menu = menu()
        // Settings always takes id 0, and the page's items follow in order from id 1.
        assertEquals(listOf(main.getString(R.string.settings), "Exporter", "Recharger"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(1, 0)
        assertEquals(listOf("{}"), pageMessages("menu:export"))
        menu.performIdentifierAction(2, 0)
        // Two loads of page: the one from opening and the reload.
        assertEquals(2, RecordingWebView.loaded.count { it == page })
        menu.performIdentifierAction(0, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.mainBackBtn!!.performClick()
        assertEquals(listOf("{}"), pageMessages("actions:goBack"))

        // A new config rebuilds the menu, so ids follow the new items; without back, back leaves the screen.
        js<JsUiInterface>("nxDeviceUi") { uiConfig("""{"title":"Accueil","backVisibility":false,"menu":[{"title":"Aide","channel":"menu:help"}]}""") }
        assertEquals(View.GONE, main.mainBackBtn!!.visibility)
        // With back hidden, the title is hidden too.
        assertEquals(View.GONE, main.mainTitleTv!!.visibility)
        // Settings plus the single new item.
        assertEquals(2, menu().size())
        menu().performIdentifierAction(1, 0)
        assertEquals(listOf("{}"), pageMessages("menu:help"))
        // export still counts 1, so the old item is gone and id 1 now posts menu:help.
        assertEquals(1, pageMessages("menu:export").size)
        main.onBackPressed()
        assertEquals(1, pageMessages("actions:goBack").size)
        // With back hidden, pressing back posts no goBack and finishes the screen.
        assertTrue(main.isFinishing)
        js<JsUiInterface>("nxDeviceUi") { uiConfig("""{"title":"Accueil","menu":null}""") }
        // A null menu hides the menu button.
        assertEquals(View.GONE, main.mainMenuBtn!!.visibility)
    }

    @Test
    fun logoutAsksThenSignsOutToTheLoginScreen() {
        open()
        js<JsUiInterface>("nxDeviceUi") { uiConfig("""{"title":"Dossiers","menu":[{"title":"Déconnexion","action":"logout"}]}""") }
        // The logout action asks first, and the negative button keeps the session.
        menu().performIdentifierAction(1, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(UserManager.isLogged())
        menu().performIdentifierAction(1, 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(UserManager.isLogged())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // Logout also cancels the unique work named UpdateJobTag.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateJobTag").get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun pageAlertsShowToastsAndDialogsWhoseButtonsPostTheirChannels() {
        open()
        js<JsAlertInterface>("nxDeviceAlert") { toast("""{"message":"Dossier enregistré","length":"long"}""") }
        assertEquals("Dossier enregistré", ShadowToast.getTextOfLatestToast())
        // The long length maps to Toast.LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // The next toast replaces it; an empty message or malformed JSON shows nothing
        val first = ShadowToast.getLatestToast()
        js<JsAlertInterface>("nxDeviceAlert") { toast("""{"message":"Dossier envoyé"}""") }
        assertTrue(shadowOf(first).isCancelled)
        js<JsAlertInterface>("nxDeviceAlert") { toast("""{"message":""}""") }
        js<JsAlertInterface>("nxDeviceAlert") { toast("{") }
        // Only the two real toasts were counted.
        assertEquals(2, ShadowToast.shownToastCount())

        js<JsAlertInterface>("nxDeviceAlert") {
            // Buttons are placed in order as positive, negative and neutral. A button without a
            // channel only closes the dialog.
            dialog("""{"title":"Supprimer ?","message":"Le dossier sera supprimé.","buttons":[{"title":"Oui","channel":"doc:delete"},{"title":"Non","channel":"doc:keep"},{"title":"Plus tard"}]}""")
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Le dossier sera supprimé.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Plus tard", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The clicked button posts its own channel with a success answer whose data is empty.
        assertEquals(listOf("""{"success":true,"data":""}"""), pageMessages("doc:keep"))
        assertTrue(pageMessages("doc:delete").isEmpty())

        js<JsAlertInterface>("nxDeviceAlert") { dialog("""{"title":"Information"}""") }
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        // With no buttons given, the dialog shows a single Ok as positive and hides the negative
        // button.
        assertEquals("Ok", info.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun helpOpensTheSupportPageAndANewWebBuildOffersToReloadOnIt() {
        val intent = login()
        // Lets the login's jobs finish before the screen opens, so the files the page serves are
        // in place.
        settle()
        open(intent)
        main.mainHelpBtn!!.performClick()
        val help = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        // Help opens the support page with an ACTION_VIEW intent.
        assertEquals("https://support.example/portal/home", help.dataString)

        // The device is back on 14.0.6 while the server holds 14.0.7.
        app.getSharedPreferences("sinimo_preferences", 0).edit().putString("prefs_build_version", "14.0.6").commit()
        // The served root page shows the installed build version.
        assertTrue(get("").second.contains("14.0.6"))
        // updateFiles finds the server's build differs, fetches it and offers a reload through a
        // snackbar.
        VersionManager.updateFiles(main)
        // Time runs on, so a bar still shown from before gets out of the way as on a device.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); main.findViewById<View>(SNACKBAR_ACTION) != null }
        assertEquals(main.getString(R.string.new_build_version), main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // The snackbar action reloads the page, which then serves the new build.
        main.findViewById<View>(SNACKBAR_ACTION).performClick()
        assertEquals(2, RecordingWebView.loaded.count { it == page })
        assertTrue(get("").second.contains("14.0.7"))
    }

    @Test
    fun networkLostAndBackReachThePageAsTheSyncStatus() {
        open()
        settle()
        RecordingWebView.loaded.clear()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Each registered callback is told the network was lost, then that it is back. The page
        // receives synchro:offline, then synchro:success.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        assertEquals("{}", pageMessages("synchro:offline").first())
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals("{}", pageMessages("synchro:success").first())
        screen.pause().stop().destroy()
        // Destroying the screen must unregister its ConnectionStateMonitor.
        assertTrue(shadowOf(connectivity).networkCallbacks.none { it is fr.obderia.sinimo.broadcast.ConnectionStateMonitor })
    }

    @Test
    fun settingsSeekBarShowsAndSavesTheCacheSizeCacheFileManagerUses() {
        var settings = open(SettingsActivity::class.java)
        var bar = settings.findViewById<CacheSeekBar>(R.id.cacheSeekBar)
        // The bar counts in Go when the usable space exceeds 1e9 bytes, otherwise in Mo, so both
        // branches are computed.
        val go = bar.usableSpace > 1_000_000_000
        bar.progress = 1
        // In Go the maximum is bar.max. In Mo each step is 100 Mo starting at 100, which gives
        // max+1 steps. Progress 1 therefore shows 1.0 Go or 200.0 Mo, and progress 0 gives 0.5 Go
        // or 100 Mo.
        val max = if (go) bar.max.toDouble() else 100.0 * (bar.max + 1)
        assertEquals(if (go) "1.0 / ${max}Go" else "200.0 / ${max}Mo", settings.findViewById<TextView>(R.id.cacheSizeTv).text.toString())
        assertEquals(if (go) 1_000_000_000L else 200_000_000L, CacheFileManager.getMaxSpaceAllowed(settings))
        bar.progress = 0
        assertEquals(if (go) 500_000_000L else 100_000_000L, CacheFileManager.getMaxSpaceAllowed(settings))
        // A reopened screen reads the saved progress back.
        settings = open(SettingsActivity::class.java)
        bar = settings.findViewById(R.id.cacheSeekBar)
        assertEquals(0, bar.progress)
        assertEquals(if (go) "0.5 / ${max}Go" else "100.0 / ${max}Mo", settings.findViewById<TextView>(R.id.cacheSizeTv).text.toString())
    }
}
