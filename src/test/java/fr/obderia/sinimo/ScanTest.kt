/*
 * Drives document capture end to end under Robolectric with native graphics, so bitmaps hold real
 * pixels. The page's scan request goes through the JS files interface, then the choice dialogs,
 * the gallery pick, the crop screen and the gallery of pages, ending in the PDF and message posted
 * back to the page. Other tests cover OpenCV corner finding on a drawn photo, how CreatingPdf fits
 * images onto pages, naming in ScanActivity, and the signature pad. ScanManager.imagesPath is a
 * static list of page paths shared by the gallery and the PDF step, and it is cleared after each
 * test. Small helpers press dialog buttons, enter names, draw photos and run the crop screen.
 */
package fr.obderia.sinimo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.ImageRenderInfo
import com.itextpdf.text.pdf.parser.Matrix
import com.itextpdf.text.pdf.parser.PdfReaderContentParser
import com.itextpdf.text.pdf.parser.RenderListener
import com.itextpdf.text.pdf.parser.TextRenderInfo
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.interfaces.JsFilesInterface
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.ScanManager
import fr.obderia.sinimo.scan.CreatingPdf
import fr.obderia.sinimo.scan.CropImage
import fr.obderia.sinimo.utils.PathFile
import java.io.File
import kotlinx.android.synthetic.main.activity_gallery.closeBtn
import kotlinx.android.synthetic.main.activity_gallery.fab_save
import kotlinx.android.synthetic.main.activity_gallery.galleryRv
import kotlinx.android.synthetic.main.activity_gallery.pdfZoomIv
import kotlinx.android.synthetic.main.activity_gallery.pdfZoomRoot
import kotlinx.android.synthetic.main.activity_webview.mainWebview
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics makes Canvas drawing and JPEG compression produce real images, which the crop
 * and PDF checks measure.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScanTest.PlatformMedia::class])
class ScanTest : SinImoTest() {

    /** MediaStore's getBitmap as the platform has it (Robolectric's answers a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media::class)
    class PlatformMedia {
        companion object {
            /**
             * Robolectric shadows a static method with a static one. This version decodes the
             * URI's stream, so the crop screen sees the drawn photo.
             */
            @JvmStatic
            @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /**
     * The list is static and outlives the test, so pages would otherwise leak into the next test.
     */
    @After
    fun clearImages() = ScanManager.imagesPath.clear()

    /**
     * Runs the main-looper tasks that are due, so dialogs, results and layout settle after a
     * click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The intent [from] started for [requestCode]. */
    private fun started(from: Activity, requestCode: Int): Intent =
        generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.requestCode == requestCode }.intent

    /**
     * Assumes the latest dialog is an AlertDialog; the cast fails otherwise.
     */
    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * Naming dialogs are MaterialDialogs with an input field; the text is entered, then confirmed.
     */
    private fun name(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText(text)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /** A photo of a light 360x540 page turned by 6 degrees, with a dark mark near its top-left corner, on a dark table. */
    private fun photo(file: File = File(app.cacheDir, "photo.jpg")): File {
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(40, 40, 40))
            // Rotates about the bitmap's centre (300,400), so the page drawn next is turned in
            // place.
            rotate(6f, 300f, 400f)
            // The page spans 480-120 = 360 by 670-130 = 540, centred on (300,400).
            drawRect(120f, 130f, 480f, 670f, Paint().apply { color = Color.rgb(235, 235, 225) })
            // The mark sits 45 px in from the page's top-left corner (165-120, 175-130). The crop
            // test probes dark(45,45) for this reason.
            drawCircle(165f, 175f, 20f, Paint().apply { color = Color.BLACK })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /** The page asks nxDeviceFiles.scan with the storage permissions granted; returns the main screen. */
    private fun scan(json: String): MainActivity {
        // The permissions are granted beforehand, so the scan request goes straight to its
        // dialogs.
        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO)
        val main = open(MainActivity::class.java, login())
        (shadowOf(main.mainWebview).getJavascriptInterface("nxDeviceFiles") as JsFilesInterface).scan(json)
        idle()
        return main
    }

    /** Crops the image the crop [intent] names as the crop screen finds it, after [turns] right turns; hands the result to [caller]. */
    private fun crop(caller: Activity?, intent: Intent, turns: Int = 0) {
        val crop = open(CropImage::class.java, intent)
        val dial = crop.findViewById<SpeedDialView>(R.id.cropFloatingMenu)
        // With turns = 1, the actions are [rotate_right, save]. Before each action the dial's main
        // button is opened, then the item's fab is tapped.
        for (id in List(turns) { R.id.crop_image_rotate_right } + R.id.crop_image_save) {
            dial.mainFab.performClick()
            dial.findViewById<FabWithLabelView>(id).fab.performClick()
        }
        // Saving finishes the crop screen.
        assertTrue(crop.isFinishing)
        // The crop result goes back under the same intent, so its request code matches. A null
        // caller only checks the file the crop rewrote.
        caller?.let { shadowOf(it).receiveResult(intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent) }
    }

    @Test
    fun scanCropsThePhotoThenTheGalleryMakesThePdfForThePage() {
        val main = scan("""{"channel":"scan:done"}""")
        // Two negative answers lead to the gallery pick, whose request code is looked up next.
        press(AlertDialog.BUTTON_NEGATIVE)
        press(AlertDialog.BUTTON_NEGATIVE)
        val pick = started(main, ScanManager.REQUEST_CODE_GALLERY)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
        crop(main, started(main, ScanManager.REQUEST_CODE_CROP_IMAGE))

        // The gallery is opened from the intent the main screen started, skipping the other
        // activities it started.
        val gallery = open(GalleryActivity::class.java, generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == GalleryActivity::class.java.name })
        // One cropped page plus one trailing cell. With three pages, cell(3) is that cell in the
        // gallery test.
        assertEquals(2, gallery.galleryRv.adapter!!.itemCount)
        gallery.fab_save.performClick()
        name("Bail signé")
        // The PDF is built in the background, so the test waits for the screen to finish.
        waitFor { gallery.isFinishing }
        val data = JSONObject(pageMessages("scan:done").last()).getJSONObject("data")
        assertEquals("Bail signé", data.getString("title"))
        // The identifier resolves to the cached PDF; its size and its UploadData record are
        // checked against that file.
        val pdf = CacheFileManager.checkFileInCache(data.getString("identifier"))
        assertEquals(1, PdfReader(pdf).numberOfPages)
        assertEquals(File(pdf).length(), data.getLong("size"))
        assertEquals(pdf, UploadData().queryFirst { equalTo("id", data.getString("identifier")) }!!.path)
        // The page list is emptied once the PDF is made.
        assertTrue(ScanManager.imagesPath.isEmpty())
    }

    @Test
    fun importCopiesThePickedPdfAndSendsItToThePage() {
        val main = scan("""{"channel":"scan:import","title":"Mandat"}""")
        // The positive answer leads to the PDF picker.
        press(AlertDialog.BUTTON_POSITIVE)
        val pick = started(main, ScanManager.REQUEST_CODE_SELECT_PDF)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // A path relative to the working directory, turned absolute for the file URI.
        val source = File("stubs/server-data/files/bienvenue.pdf").absoluteFile
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        val data = JSONObject(pageMessages("scan:import").last()).getJSONObject("data")
        assertEquals("Mandat", data.getString("title"))
        // The identifier is the picked file's name, and the cached copy is byte-for-byte equal to
        // it.
        assertEquals("bienvenue.pdf", data.getString("identifier"))
        val copy = File(CacheFileManager.checkFileInCache("bienvenue.pdf"))
        assertArrayEquals(source.readBytes(), copy.readBytes())
        assertEquals(copy.path, UploadData().queryFirst { equalTo("id", "bienvenue.pdf") }!!.path)
    }

    @Test
    fun galleryZoomsAddsReordersAndDeletesWithConfirmation() {
        val pages = List(3) { photo(File(app.cacheDir, "page$it.jpg")).path }
        // The second page is smaller, to be told apart when zoomed
        File(pages[1]).outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Pages are seeded in the static list before the gallery opens.
        ScanManager.imagesPath.addAll(pages)
        val gallery = open(GalleryActivity::class.java, GalleryActivity.createIntent(app))
        val rv = gallery.galleryRv
        // Fails through !! if the position has not been laid out.
        fun cell(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView

        cell(0).performClick()
        assertEquals(View.VISIBLE, gallery.pdfZoomRoot.visibility)
        gallery.closeBtn.performClick()
        assertEquals(View.GONE, gallery.pdfZoomRoot.visibility)
        // The cell after the three pages shows a dialog; its negative answer starts a gallery
        // pick.
        cell(3).performClick()
        press(AlertDialog.BUTTON_NEGATIVE)
        started(gallery, ScanManager.REQUEST_CODE_GALLERY)

        // Dragging the second page below the third swaps them.
        drag(rv, cell(1), cell(2).top - cell(1).top + 20)
        assertEquals(listOf(pages[0], pages[2], pages[1]), ScanManager.imagesPath)
        // cell(2) now holds pages[1], the 300-px-wide one, which the zoomed drawable's width
        // confirms.
        cell(2).performClick()
        assertEquals(BitmapFactory.decodeFile(pages[1]).width, gallery.pdfZoomIv.drawable.intrinsicWidth)
        gallery.closeBtn.performClick()
        // Dragged onto the first place, a page reaches the delete target: cancelling puts it back.
        drag(rv, cell(1), cell(0).top - cell(1).top - 2)
        // The cancelled deletion leaves the order as it was.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(pages[0], pages[2], pages[1]), ScanManager.imagesPath)
        // Dragging by 0 keeps the first page in the first place and confirms its deletion.
        drag(rv, cell(0), 0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(pages[2], pages[1]), ScanManager.imagesPath)

        // Going back finishes the gallery and empties the page list.
        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
        assertTrue(ScanManager.imagesPath.isEmpty())
    }

    /** Long-presses [cell], moves it by [dy] while frames are drawn, and lifts the finger. */
    private fun drag(rv: View, cell: View, dy: Int) {
        // One down time is shared by every event of the gesture.
        val t = SystemClock.uptimeMillis()
        val x = cell.left + cell.width / 2f
        val y = cell.top + cell.height / 2f
        // After each event the looper is idled and the list is drawn offscreen, so work done while
        // drawing happens between events.
        fun touch(action: Int, at: Float) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, at, 0))
            idle()
            rv.draw(Canvas(Bitmap.createBitmap(rv.width, rv.height, Bitmap.Config.ARGB_8888)))
        }
        touch(MotionEvent.ACTION_DOWN, y)
        // One second is longer than the platform's long-press timeout, so the press becomes a
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Four even steps: dy = 100 gives offsets 25, 50, 75 and 100.
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, y + dy * step / 4f)
        touch(MotionEvent.ACTION_UP, y + dy)
        // Lets the drop and its animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun cropFindsThePageCornersInOrderAndTurnsIt() {
        val image = photo()
        val intent = Intent(app, CropImage::class.java).putExtra(CropImage.IMAGE_PATH, image.path)
        crop(null, intent)
        // The crop writes its result back to the source path.
        var page = Imgcodecs.imread(image.path, Imgcodecs.IMREAD_UNCHANGED)
        // The saved page is single-channel, in grey.
        assertEquals(1, page.channels())
        // Close to the 360x540 page, so the table around it has been cut away.
        assertTrue(page.cols() in 350..375 && page.rows() in 530..555)
        // The mark is found in the top-left corner, nowhere else: the page is neither mirrored nor turned.
        fun dark(x: Int, y: Int) = page.get(y, x)[0] < 100
        val (w, h) = page.cols() to page.rows()
        // Each probe is 45 px in from a corner; only the top-left one lands on the mark.
        assertEquals(listOf(true, false, false, false), listOf(dark(45, 45), dark(w - 45, 45), dark(45, h - 45), dark(w - 45, h - 45)))

        // Redraws the photo, since the crop overwrote it.
        photo()
        crop(null, intent, 1)
        page = Imgcodecs.imread(image.path, Imgcodecs.IMREAD_UNCHANGED)
        assertTrue(page.cols() in 530..555 && page.rows() in 350..375)
        val w2 = page.cols()
        // A right turn carries the top-left mark to the top-right.
        assertEquals(listOf(false, true), listOf(dark(45, 45), dark(w2 - 45, 45)))

        // A photo with no light page in it is cropped whole
        image.outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        crop(null, intent)
        page = Imgcodecs.imread(image.path, Imgcodecs.IMREAD_UNCHANGED)
        assertTrue(page.cols() in 590..610 && page.rows() in 790..810)
    }

    @Test
    fun creatingPdfFitsEachImageCentredOnItsPage() {
        // A wide image, a tall one, and a small one that fits without scaling.
        val sizes = listOf(1190 to 842, 900 to 1200, 300 to 200)
        val images = sizes.mapIndexed { i, (w, h) ->
            File(app.cacheDir, "fit$i.jpg").apply {
                outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
            }.path
        }
        var path: String? = null
        CreatingPdf(open(ScanActivity::class.java), images) { path = it }.execute("fit")
        waitFor { path != null }
        val reader = PdfReader(path)
        val placed = (1..reader.numberOfPages).map { page ->
            var box = listOf<Float>()
            PdfReaderContentParser(reader).processContent(page, object : RenderListener {
                override fun renderImage(info: ImageRenderInfo) {
                    val m = info.imageCTM
                    // The image CTM gives x, y, width and height, rounded to one decimal place.
                    box = listOf(m[Matrix.I31], m[Matrix.I32], m[Matrix.I11], m[Matrix.I22]).map { Math.round(it * 10) / 10f }
                }
                override fun beginTextBlock() {}
                override fun renderText(info: TextRenderInfo) {}
                override fun endTextBlock() {}
            })
            box
        }
        // The page is 595 by 842 points. 1190x842 scales by 0.5 to 595x421, with y = (842-421)/2 =
        // 210.5. 900x1200 scales to 595x793.3, with y = 24.3. 300x200 is left unscaled and centred
        // at (147.5, 321).
        assertEquals(listOf(
            listOf(0f, 210.5f, 595f, 421f),
            listOf(0f, 24.3f, 595f, 793.3f),
            listOf(147.5f, 321f, 300f, 200f)
        ), placed)
        // The source images are deleted after a successful write.
        assertTrue(images.none { File(it).exists() })

        // When the PDF can't be written, nothing is returned and the images are kept
        val kept = File(app.cacheDir, "fit0.jpg").apply { outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) } }
        path = null
        val task = CreatingPdf(open(ScanActivity::class.java), listOf(kept.path)) { path = it }.apply { execute("absent/fit") }
        // The task's status is polled, since the callback may never be called here.
        waitFor { task.status == AsyncTask.Status.FINISHED }
        assertNull(path)
        assertTrue(kept.exists())
    }

    @Test
    fun scanActivityMakesANamedPdfFromTheCroppedPhoto() {
        val screen = open(ScanActivity::class.java)
        // The create button is the third child of the take-picture button's parent.
        val create = (screen.findViewById<View>(R.id.take_picture).parent as android.view.ViewGroup).getChildAt(2)
        create.performClick()
        name("vide")
        // With no pages yet, naming the PDF ends in this toast.
        assertEquals("The folder doesn't contain any images", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.take_picture).performClick()
        val camera = started(screen, ScanActivity.REQUEST_CODE_TAKE_PICTURE)
        // The camera writes its photo where the screen's content URI points: its temp folder.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written in the temp folder under the output URI's last segment, where the
        // screen reads it.
        photo(File(PathFile.getSinImoTempFolder(app), output.lastPathSegment!!))
        // No data intent; the photo is taken from the output location.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        crop(screen, started(screen, ScanActivity.REQUEST_CODE_CROP_IMAGE))

        create.performClick()
        // A name of spaces counts as empty.
        name("  ")
        assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast())
        create.performClick()
        name("scan-ecran")
        val pdf = File(app.filesDir, "files/scan-ecran.pdf")
        // runCatching covers the file being absent or half-written while the PDF is made.
        waitFor { runCatching { PdfReader(pdf.path).numberOfPages == 1 }.getOrDefault(false) }
    }

    @Test
    fun signaturePadClearsAndSavesAOnePagePdf() {
        val pad = open(SignaturePadActivity::class.java)
        val view = pad.findViewById<com.github.gcacace.signaturepad.views.SignaturePad>(R.id.signaturePad)
        stroke(view)
        pad.findViewById<View>(R.id.clearBtn).performClick()
        assertTrue(view.isEmpty)
        stroke(view)
        pad.findViewById<View>(R.id.saveAllBtn).performClick()
        assertTrue(pad.isFinishing)
        // The PDF path comes back in the result intent.
        val path = shadowOf(pad).resultIntent.getStringExtra(SignaturePadActivity.DATA_PATH)!!
        assertEquals(1, PdfReader(path).numberOfPages)
    }

    private fun stroke(pad: View) {
        val t = SystemClock.uptimeMillis()
        // Four events 30 ms apart, each moving 60 px right and 25 down: (40,60), (100,85),
        // (160,110), (220,135).
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEachIndexed { i, action -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * i, action, 40f + 60 * i, 60f + 25 * i, 0)) }
    }
}
