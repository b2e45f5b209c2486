/*
 * Drives the one-time-password scan flow in Robolectric from the web page to the stored client.
 * film writes a QR code image to disk and puts its path in the sinimo.camera.image system
 * property, from which the scan screen reads its frames in these tests. mainScreen, openScan and
 * returnResult must run in that order: log in, let the page bridge start the scan screen, then
 * pass the finished screen's result to the main screen by hand. The tests then watch the stored
 * AppClientModel's hasOtpSecret, the dialogs and the toasts to see what the result led to.
 */
package fr.obderia.sinimo

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.interfaces.ProcedurePlugins
import fr.obderia.sinimo.managers.data.AppClientModel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OtpScanTest : SinImoTest() {

    /**
     * Runs after each test so that a later test cannot scan the image an earlier one wrote.
     */
    @After
    fun clearCamera() {
        System.clearProperty("sinimo.camera.image")
    }

    /** A PNG of a QR code holding [text], which the stand-in camera films. */
    private fun film(text: String) {
        // The bit matrix is requested at 240 by 240; a true cell is a dark module.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Dark modules become black (0) and light ones white (0xFFFFFF), so the decoder sees plain
        // black on white.
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").also { ImageIO.write(img, "png", it) }
        System.setProperty("sinimo.camera.image", file.path)
    }

    private fun mainScreen(): MainActivity {
        val main = open(MainActivity::class.java, login())
        // The first refresh of user and agency is over: the one after the scan is the one looked at.
        waitFor(60) {
            AppClientModel().queryFirst()?.hasOtpSecret == false && WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("GetAppClientJob1Job").get().all { it.state.isFinished }
        }
        return main
    }

    /** The page calls nxDeviceProcedure.scanOTPSecret: the scan screen opens for a result. */
    private fun openScan(main: MainActivity): PasswordScanActivity {
        // Calls the object registered under nxDeviceProcedure directly, as the page's script
        // would, with an empty JSON object as argument.
        val webview = main.findViewById<WebView>(R.id.mainWebview)
        (shadowOf(webview).getJavascriptInterface("nxDeviceProcedure") as ProcedurePlugins).scanOTPSecret("{}")
        var started: Intent? = null
        // Each nextStartedActivity call removes one started intent, so intents for other screens
        // are dropped while this polls for the scan screen's.
        waitFor {
            started = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == PasswordScanActivity::class.java.name }
            started != null
        }
        // The scan screen is opened with the exact intent the main screen started, so its extras
        // and its result pairing match.
        return open(PasswordScanActivity::class.java, started)
    }

    /** The scan screen closes: the system destroys it and hands its result to the main screen. */
    private fun returnResult(main: MainActivity, scan: PasswordScanActivity) {
        waitFor { scan.isFinishing }
        // Screens are tracked by reference; if the scan screen is not in the list, indexOfFirst
        // gives -1 and removeAt throws.
        screens.removeAt(screens.indexOfFirst { it.get() === scan }).pause().stop().destroy()
        // The scan screen's own intent serves as the request, so the main screen receives its
        // result code and data as if the system had closed it.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }

    @Test
    fun scannedSecretIsRegisteredOnTheServerAndTheAgencyRefreshed() {
        val main = mainScreen()
        // The secret parameter of this URI is the value the scan screen returns under the "code"
        // extra.
        film("otpauth://totp/SinImo:agent?secret=JBDUJ6KNLOQU7WGFHDTLU1RE&issuer=SinImo")
        val scan = openScan(main)
        // No camera permission yet: the rationale, then the system request, then the user's grant.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the rationale's button posted, so the system permission request has been
        // made before it is answered.
        shadowOf(Looper.getMainLooper()).idle()
        // Grants the camera and checks that the camera was the only permission requested.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(scan, Manifest.permission.CAMERA))
        returnResult(main, scan)
        assertEquals("JBDUJ6KNLOQU7WGFHDTLU1RE", shadowOf(scan).resultIntent.getStringExtra("code"))
        // Passes only once a later refresh stores a client that has a secret.
        waitFor(60) { AppClientModel().queryFirst()?.hasOtpSecret == true }
    }

    @Test
    fun refusedSecretShowsTheServersMessageAndAQrWithoutSecretIsThrottled() {
        val main = mainScreen()
        // The camera is granted before the scan, so no rationale dialog appears in this test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        film("otpauth://totp/SinImo:agent?secret=ABC")
        val scan = openScan(main)
        returnResult(main, scan)
        var dialog: Dialog? = null
        // AlertDialogs are skipped, so the dialog found is the error dialog and not a
        // system-styled one.
        waitFor { dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is AlertDialog }; dialog != null }
        val message = dialog!!.findViewById<TextView>(android.R.id.message).text.toString()
        // The fixed prefix is followed by the server's text.
        assertEquals("L'enregistrement du code a échoué : Secret OTP invalide", message)
        assertEquals(false, AppClientModel().queryFirst()?.hasOtpSecret)

        // This URI has no secret parameter, so the scan screen rejects it as an invalid code.
        film("https://www.example.test/otp?issuer=SinImo")
        val invalid = openScan(main)
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals("QrCode invalide.", ShadowToast.getTextOfLatestToast())
        // Frames keep coming five times a second: one message until 4 s have passed.
        Thread.sleep(1500)
        // Runs everything the frames posted during the real 1.5 s sleep; the count must still be
        // one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        // Moves the looper clock forward 4 s, so the next invalid frame falls outside the throttle
        // window and a second toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor { ShadowToast.shownToastCount() == 2 }
        // An invalid code only warns: the scan screen stays open.
        assertTrue(!invalid.isFinishing)
    }
}
