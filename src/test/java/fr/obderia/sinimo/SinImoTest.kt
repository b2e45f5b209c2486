package fr.obderia.sinimo

import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer

/**
 * Runs the app as the Android host does: the providers a device creates at start, a media player
 * that accepts the login video, and the app pointed at the stub API and files server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class SinImoTest {
    val app: SinImmo get() = RuntimeEnvironment.getApplication() as SinImmo

    @Before
    fun startHost() {
        startHost(server)
    }

    @After
    fun stopHost() {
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

    fun get(path: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:8080/$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.reader()?.readText() ?: ""
        return code to body
    }

    companion object {
        val server: StubServer by lazy {
            StubServer.start(0, File("stubs/server-data"), Files.createTempDirectory("stub-store").toFile())
        }

        fun startHost(server: StubServer) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "fr.obderia.sinimo.androidx-startup")
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fr.obderia.sinimo.firebaseinitprovider")
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
            RestManager.changeHost(server.apiUrl(), server.apiUrl())
            RestFileManager.changeHost(server.filesUrl(), server.filesUrl())
        }
    }
}
