package fr.obderia.sinimo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.sessions.SessionLifecycleService
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import java.io.File
import kotlinx.android.synthetic.main.activity_login.loginBtn
import kotlinx.android.synthetic.main.activity_login.passwordEt
import kotlinx.android.synthetic.main.activity_login.usernameEt
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubserver.StubServer

/**
 * Runs the app as the Android host does: the providers a device creates at start, a media player
 * that accepts the login video, and the app pointed at the stub API and files server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SinImoTest.RecordingWebView::class])
abstract class SinImoTest {
    val app: SinImmo get() = RuntimeEnvironment.getApplication() as SinImmo

    @Before
    fun startHost() {
        startHost(server)
        // WorkManager's initializer runs once per JVM: give each test's app its own, as a fresh install has
        if (WorkManagerImpl.getInstance()?.applicationContext !== app) WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    /** The screens the test opened. */
    val screens = mutableListOf<ActivityController<out Activity>>()

    /** Opens [cls] as the system does (created, started, resumed). */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    @After
    fun stopHost() {
        // A device destroys the screens left open, which takes them off EventBus and the network callbacks
        screens.reversed().filterNot { it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        // The app's process ends with the test: its work stops rather than running on into the next test's
        WorkManagerImpl.getInstance()?.let { work ->
            work.cancelAllWork().result.get(10, TimeUnit.SECONDS)
            (work.configuration.executor as ExecutorService).apply { shutdownNow(); awaitTermination(10, TimeUnit.SECONDS) }
        }
        app.onTerminate()
    }

    /** Runs the main looper until [done] holds or [seconds] pass, while background work goes on. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Logs in through the login screen as a user does; returns the intent that opens the main screen. */
    fun login(user: String = "agent@agence-exemple.test", password: String = "Demo-1234"): Intent {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        login.usernameEt.setText(user)
        login.passwordEt.setText(password)
        login.loginBtn.performClick()
        var next: Intent? = null
        waitFor(60) { next = shadowOf(app).nextStartedActivity; next != null }
        // The screen finished itself; a device destroys it, which takes it off the event bus.
        screen.destroy()
        return next!!
    }

    /** The data of each message the app posted to the page on [channel], in order. */
    fun pageMessages(channel: String): List<String> = synchronized(RecordingWebView.loaded) {
        RecordingWebView.loaded.filter { it.startsWith("javascript:nx.webview.messages.postMessage(`$channel`, ") }
            .map { it.substringAfter("`$channel`, ").removeSuffix(")") }
    }

    fun get(path: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:8080/$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.reader()?.readText() ?: ""
        return code to body
    }

    /** Robolectric's WebView, keeping every URL the app loads: its messages to the page are javascript: URLs. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            loaded.add(url)
        }

        companion object {
            val loaded: MutableList<String> = Collections.synchronizedList(mutableListOf())
        }
    }

    companion object {
        val server: StubServer by lazy {
            StubServer.start(Integer.getInteger("stub.port", 0), File("stubs/server-data"), Files.createTempDirectory("stub-store").toFile())
        }

        fun startHost(server: StubServer) {
            ShadowLog.stream = System.out
            RecordingWebView.loaded.clear()
            val app = RuntimeEnvironment.getApplication()
            // A device names the main process after the package; WorkManager runs work only there.
            app.applicationInfo.processName = app.packageName
            // A device on a validated Wi-Fi network, which WorkManager's network constraint asks for.
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            // A device binds Firebase's session service to the service's own messenger.
            val sessions = Robolectric.buildService(SessionLifecycleService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, SessionLifecycleService::class.java), sessions.onBind(Intent())
            )
            Robolectric.setupContentProvider(InitializationProvider::class.java, "fr.obderia.sinimo.androidx-startup")
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fr.obderia.sinimo.firebaseinitprovider")
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
            // FileProvider keeps each authority's folders for the process; each test has new ones.
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            RestManager.changeHost(server.apiUrl(), server.apiUrl())
            RestFileManager.changeHost(server.filesUrl(), server.filesUrl())
        }
    }
}
