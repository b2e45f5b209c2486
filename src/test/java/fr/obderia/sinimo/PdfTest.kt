/*
 * Tests the PDF screen reached through the page bridge nxDeviceFiles.openFile. openFile calls the
 * bridge, then either opens the PdfActivity that the main screen started for a result or stops
 * when the page got an answer on the pdf:open channel. Most tests open bienvenue.pdf with the full
 * ACTIONS list, tap one speed-dial action and check what the page received through pageMessages,
 * the intents that were started, or the cached file and the queued upload. main is created by the
 * first openFile of each test, and pdfIntent keeps the latest start intent so that returnResult
 * can pass the PDF screen's result back under it. The native graphics mode lets the views draw for
 * real.
 */
package fr.obderia.sinimo

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.fragments.PdfFragment
import fr.obderia.sinimo.fragments.SimpleSignFragment
import fr.obderia.sinimo.interfaces.JsFilesInterface
import fr.obderia.sinimo.managers.CacheFileManager
import java.io.File
import kotlinx.android.synthetic.main.activity_webview.mainWebview
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfTest : SinImoTest() {

    private lateinit var main: MainActivity
    private lateinit var pdfIntent: Intent

    /**
     * Runs every task queued on the main looper, so the effects of a tap are complete before
     * anything is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page asks nxDeviceFiles.openFile; returns the channel's answer or the PDF screen it opened. */
    private fun openFile(json: String): PdfActivity? {
        // Logs in only once per test; later calls reuse the same main screen.
        if (!::main.isInitialized) main = open(MainActivity::class.java, login())
        (shadowOf(main.mainWebview).getJavascriptInterface("nxDeviceFiles") as JsFilesInterface).openFile(json)
        var next: Intent? = null
        waitFor {
            // The sequence pops started intents until none are left; intents for other screens are
            // discarded.
            next = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.firstOrNull { it.component?.className == PdfActivity::class.java.name }
            // The wait also ends on an answer on the pdf:open channel, which is how a rejected
            // request shows. Other channels are not checked here, which is why the malformed-JSON
            // case waits on its own.
            next != null || pageMessages("pdf:open").isNotEmpty()
        }
        // pdfIntent changes only when a screen really opened.
        return next?.let { pdfIntent = it; open(PdfActivity::class.java, it) }
    }

    /**
     * The full ACTIONS list is passed, so every speed-dial action exists; the !! holds because
     * this request opens a screen.
     */
    private fun openPdf() = openFile("""{"type":"id","value":"bienvenue.pdf","channel":"pdf:open","title":"Bienvenue","actions":$ACTIONS}""")!!

    /** Opens the speed dial and taps one of its actions. */
    private fun PdfActivity.tap(id: Int) {
        val dial = findViewById<SpeedDialView>(R.id.floatingMenu)
        // The main button opens the dial first; the action buttons are tapped only after that.
        dial.mainFab.performClick()
        dial.findViewById<FabWithLabelView>(id).fab.performClick()
        idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Hands the PDF screen's result to the main screen, as the host does when the screen closes. */
    private fun returnResult(pdf: PdfActivity) {
        // A result is passed back only after the PDF screen has finished itself.
        assertTrue(pdf.isFinishing)
        shadowOf(main).receiveResult(pdfIntent, shadowOf(pdf).resultCode, shadowOf(pdf).resultIntent)
    }

    /** The intent of the chooser [pdf] opened. */
    private fun chosen(pdf: PdfActivity): Intent = generateSequence { shadowOf(pdf).nextStartedActivity }
        .first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * The latest message on the channel is parsed as JSON.
     */
    private fun answer(channel: String): JSONObject = JSONObject(pageMessages(channel).last())

    @Test
    fun openFileShowsTheFileByIdOrPathAndAnswersErrors() {
        val pdf = openPdf()
        // Returns the path of the cached copy that the open request downloaded.
        val path = CacheFileManager.checkFileInCache("bienvenue.pdf")
        assertTrue(File(path).exists())
        assertEquals("Bienvenue", pdf.findViewById<TextView>(R.id.pdfTitleTv).text)
        assertEquals(View.VISIBLE, pdf.findViewById<View>(R.id.floatingMenu).visibility)
        pdf.onBackPressed()
        returnResult(pdf)
        // Closing with back sends nothing on the open channel.
        assertTrue(pageMessages("pdf:open").isEmpty())

        // Opening by the cached path works once the file is cached.
        assertTrue(openFile("""{"type":"path","value":"$path","channel":"pdf:open"}""") is PdfActivity)
        // A missing value gives 400, an unknown id or path gives 404, and a url type gives 501.
        for ((json, error) in listOf(
            """{"type":"id","channel":"pdf:open"}""" to "400 - Bad request",
            """{"type":"id","value":"absent.pdf","channel":"pdf:open"}""" to "404 - File not found",
            """{"type":"path","value":"${path}.absent","channel":"pdf:open"}""" to "404 - File not found",
            """{"type":"url","value":"x","channel":"pdf:open"}""" to "501 - Not implemented"
        )) {
            // The wait in openFile ends on any message on the channel, so the recorded loads are
            // cleared before each case.
            RecordingWebView.loaded.clear()
            assertEquals(null, openFile(json))
            assertEquals(false, answer("pdf:open").getBoolean("success"))
            assertEquals(error, answer("pdf:open").getString("data"))
        }
        // Malformed JSON is a bad request too
        (shadowOf(main.mainWebview).getJavascriptInterface("nxDeviceFiles") as JsFilesInterface).openFile("{")
        waitFor { pageMessages("files:openFile").isNotEmpty() }
        assertEquals("400 - Bad request", answer("files:openFile").getString("data"))
    }

    @Test
    fun shareTellsThePageAndOpensTheChooser() {
        val pdf = openPdf()
        pdf.tap(R.id.pdf_share)
        // The page is told first with an empty object; then the file is shared through a chooser.
        assertEquals("{}", pageMessages("pdf:share").last())
        val send = chosen(pdf)
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream is the content URI of the cached file.
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("bienvenue.pdf"))
    }

    @Test
    fun emailWritesTheMailWithTheFileAttached() {
        val pdf = openPdf()
        pdf.tap(R.id.pdf_email)
        val mail = chosen(pdf)
        // The recipient, subject and body come from the mailto object in ACTIONS, and the file is
        // attached as a content URI.
        assertEquals("agence@exemple.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Bail", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Ci-joint", mail.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("content://fr.obderia.sinimo.provider/files/bienvenue.pdf", mail.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun markAsSignedAfterItsWarningCachesQueuesAndAnswersThePage() {
        val pdf = openPdf()
        pdf.tap(R.id.pdf_mark_as_signed)
        // Nothing is sent before the warning in ACTIONS has been confirmed.
        assertTrue(pageMessages("pdf:signed").isEmpty())
        confirm()
        val data = answer("pdf:signed").getJSONObject("data")
        assertEquals("bienvenue.pdf", data.getString("identifier"))
        assertEquals("Bienvenue", data.getString("title"))
        val path = CacheFileManager.checkFileInCache("bienvenue.pdf")
        // The size reported to the page equals the length of the cached file.
        assertEquals(File(path).length(), data.getLong("size"))
        // An UploadData row keyed by the file's identifier holds the cached path, so the signed
        // file waits in the upload queue.
        assertEquals(path, UploadData().queryFirst { equalTo("id", "bienvenue.pdf") }!!.path)
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun advancedSignOnlineReturnsItsChannelToThePage() {
        val pdf = openPdf()
        pdf.tap(R.id.pdf_advanced_sign)
        // This action finishes the screen at once; its channel reaches the page only after the
        // result is passed back.
        returnResult(pdf)
        assertEquals("{}", pageMessages("pdf:advanced").last())
    }

    @Test
    fun sendMessageOfflineShowsTheSnackbar() {
        val pdf = openPdf()
        // A null active network makes the device offline, so the message action keeps the screen
        // open and shows a snackbar.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pdf.tap(R.id.pdf_message)
        assertFalse(pdf.isFinishing)
        assertEquals(pdf.getString(R.string.connection_required_send_message),
            pdf.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
    }

    @Test
    fun deleteAfterConfirmationRemovesTheFileAndClosesTheScreen() {
        val pdf = openPdf()
        val file = File(CacheFileManager.checkFileInCache("bienvenue.pdf"))
        pdf.tap(R.id.pdf_delete)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertFalse(file.exists())
        assertEquals("{}", pageMessages("pdf:deleted").last())
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun simpleSignTakesEachSignatoryAndReturnsTheirImages() {
        var pdf = openPdf()
        // These local functions read the variable pdf when called, so after it is reassigned at
        // recreation they act on the new activity.
        fun screen() = pdf.supportFragmentManager.findFragmentById(R.id.container)!!
        fun view(id: Int) = screen().requireView().findViewById<View>(id)
        // Tapping simple sign shows a warning; once it is confirmed, the container holds the
        // signing fragment.
        fun start() { pdf.tap(R.id.pdf_simple_sign); confirm(); assertTrue(screen() is SimpleSignFragment) }

        start()
        // Back from the signing fragment returns to the PDF fragment without closing the screen.
        pdf.onBackPressed()
        idle()
        assertTrue(screen() is PdfFragment)
        start()
        assertEquals("Alice", (view(R.id.nameTv) as TextView).text)
        sign(view(R.id.signaturePad))
        view(R.id.nextBtn).performClick()
        // The switch to the second signatory is waited for, not checked at once.
        waitFor { (view(R.id.nameTv) as TextView).text == "Bob" }
        // Going back shows the first signatory's saved image and disables the pad, so a signature
        // already given cannot be drawn over.
        view(R.id.prevBtn).performClick()
        assertEquals(View.VISIBLE, view(R.id.imageView).visibility)
        assertFalse(view(R.id.signaturePad).isEnabled)
        view(R.id.nextBtn).performClick()
        sign(view(R.id.signaturePad))
        // Turned, the screen keeps its signatory and the drawing
        pdf = screens.last().recreate().get() as PdfActivity
        assertEquals("Bob", (view(R.id.nameTv) as TextView).text)
        view(R.id.saveAllBtn).performClick()
        waitFor { pdf.isFinishing }
        returnResult(pdf)
        val images = answer("pdf:simple").getJSONObject("data")
        // The answer is keyed by signatory name; each value is a base64 PNG data URL.
        assertEquals(setOf("Alice", "Bob"), images.keys().asSequence().toSet())
        assertTrue(images.getString("Bob").startsWith("data:image/png;base64,iVBOR"))
    }

    /** Draws a stroke on the signature pad. */
    private fun sign(pad: View) {
        // One stroke: down, two moves and up, 30 ms apart, starting at (40, 60) and going 60 px
        // right and 25 px down per step, through (100, 85) and (160, 110) to (220, 135).
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEachIndexed { i, action -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * i, action, 40f + 60 * i, 60f + 25 * i, 0)) }
    }

    companion object {
        /**
         * Each action names the channel it answers on. email carries its mail fields, markAsSigned
         * a warning shown before it acts, and simpleSign its signatories in order.
         */
        const val ACTIONS = """[{"action":"share","channel":"pdf:share"},
            {"action":"email","mailto":{"to":"agence@exemple.test","subject":"Bail","body":"Ci-joint"}},
            {"action":"markAsSigned","channel":"pdf:signed","warning":"Marquer comme signé ?"},
            {"action":"advancedSign","channel":"pdf:advanced"},{"action":"sendMessage","channel":"pdf:message"},
            {"action":"delete","channel":"pdf:deleted"},{"action":"simpleSign","channel":"pdf:simple","signatories":["Alice","Bob"]}]"""
    }
}
