/*
 * Robolectric tests of the app's file handling against the stub server: the download and upload
 * services, photos from the camera or the gallery, files saved or synchronised from the page,
 * sharing, DownloadManager completions and cache eviction. Most flows finish on other threads, so
 * each check polls with waitFor before asserting. Page calls go through the JavaScript interfaces
 * registered on the web view, and answers are read back by channel with pageMessages. Services are
 * not run by the host here: run() takes the last intent the app started for one and drives it
 * until it stops itself.
 */
package fr.obderia.sinimo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.DownloadManager
import android.app.Service
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.deleteAll
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.services.DownloadFileService
import fr.obderia.sinimo.api.services.UploadService
import fr.obderia.sinimo.api.services.data.DownloadData
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.interfaces.JsFilesInterface
import fr.obderia.sinimo.interfaces.JsStatusInterface
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.FileManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.CacheFileObject
import fr.obderia.sinimo.managers.data.CachedRequest
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.activity_webview.mainWebview
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

class FilesTest : SinImoTest() {

    /**
     * A getter, so the path is looked up again on each use.
     */
    private val folder get() = File(PathFile.getSinImoFilesFolder(app))
    /**
     * The default argument is evaluated on each call, so main() with no argument logs in first.
     */
    private fun main(intent: Intent = login()): MainActivity = open(MainActivity::class.java, intent)

    /**
     * Fetches the object the page reaches as nxDeviceFiles; the cast fails if another type is
     * registered under that name.
     */
    private fun jsFiles(main: MainActivity) = shadowOf(main.mainWebview).getJavascriptInterface("nxDeviceFiles") as JsFilesInterface

    /** The page reports itself ready, as its script does once loaded. */
    private fun ready(main: MainActivity) =
        (shadowOf(main.mainWebview).getJavascriptInterface("nxDeviceStatus") as JsStatusInterface).notify("""{"status":"ready"}""")

    /** The data of the message the page got on [channel], once there. */
    private fun answer(channel: String): JSONObject {
        // Parses the last message, so earlier answers on the same channel are skipped.
        waitFor { pageMessages(channel).isNotEmpty() }
        return JSONObject(pageMessages(channel).last())
    }

    /** Runs the last started [cls] service as the host does, until it stops itself. */
    private fun <T : Service> run(cls: Class<T>): T {
        var intent: Intent? = null
        // The app starts services from worker threads: a read during a start is tried again
        waitFor { intent = runCatching { shadowOf(app).allStartedServices.lastOrNull { it.component?.className == cls.name } }.getOrNull(); intent != null }
        // The service is created with that intent, then gets onStartCommand with flags 0 and start
        // id 1, as the host would.
        val service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
        // Waits until the service calls stopSelf, with a longer limit than the default because a
        // pass may cover several network calls.
        waitFor(60) { shadowOf(service).isStoppedBySelf }
        return service
    }

    /** The activity [main] last started for [requestCode]. */
    private fun started(main: MainActivity, requestCode: Int): ShadowActivity.IntentForResult {
        var found: ShadowActivity.IntentForResult? = null
        // Drains every intent started for a result, keeping the last one with the code, so the
        // earlier ones are consumed and later calls no longer see them.
        waitFor { found = generateSequence { shadowOf(main).nextStartedActivityForResult }.lastOrNull { it.requestCode == requestCode }; found != null }
        return found!!
    }

    /** Clicks [button] of the app's photo dialog once shown. */
    private fun photoDialog(button: Int) {
        // The dialog is shown after the page call returns, so it is polled for rather than read at
        // once.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    /**
     * A black JPEG of the given size; only its dimensions matter to the tests.
     */
    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * Uploads through the REST layer directly with the stored token, blocking until it answers.
     */
    private fun upload(id: String, file: File) = runBlocking { RestFileManager.postUploadFile(UserManager.getJWT(), file, id) }

    @Test
    fun cacheJobDownloadsTheServersFilesOneAtATime() {
        // The login comes before the upload so the upload has a token; the main screen opens only
        // afterwards, so its file list already holds cache-photo.
        val intent = login()
        upload("cache-photo", File(app.cacheDir, "p.png").apply { writeBytes(jpeg(10, 10)) })
        main(intent)
        // The DownloadData row shows the app has queued the uploaded file for download.
        waitFor(30) { DownloadData().queryFirst { equalTo("id", "cache-photo") } != null }
        // A row for a file the server lacks, which must end uncached and still be removed.
        DownloadData("absent").save()
        // With no token stored, the service logs in first
        Prefs.putString(SinImoUtils.PREFS_JWT, "")
        run(DownloadFileService::class.java)
        assertEquals(File(folder, "bienvenue.pdf").path, CacheFileManager.checkFileInCache("bienvenue.pdf"))
        // The stored copy must match the stub server's file byte for byte.
        assertArrayEquals(File("stubs/server-data/files/bienvenue.pdf").readBytes(), File(folder, "bienvenue.pdf").readBytes())
        // The uploaded file is cached under its id with a .png name.
        assertEquals(File(folder, "cache-photo.png").path, CacheFileManager.checkFileInCache("cache-photo"))
        assertEquals("", CacheFileManager.checkFileInCache("absent"))
        // Every row is gone afterwards, the failed one included.
        assertTrue(DownloadData().queryAll().isEmpty())
    }

    @Test
    fun uploadServiceSendsTheQueueAndStopsWhenEmpty() {
        login()
        val file = File(folder, "up.pdf").apply { writeText("%PDF-1.4 up") }
        UploadData("up.pdf", file.path, "up.pdf").save()
        CacheFileManager.uploadFiles(app)
        run(UploadService::class.java)
        assertTrue(UploadData().queryAll().isEmpty())
        // The server reports the size it holds, which must equal the local file's length.
        assertEquals(file.length().toInt(), runBlocking { RestFileManager.checkIfFileExists(UserManager.getJWT(), "up.pdf") })
    }

    @Test
    fun uploadDropsARowOn404AndKeepsItWhenUnsentOrTheLoginFails() {
        login()
        UploadData("gone.pdf", File(folder, "gone.pdf").apply { writeText("x") }.path, "gone.pdf").save()
        // The path added to the host makes the server answer 404, and the row is dropped.
        RestFileManager.changeHost(server.apiUrl() + "nowhere/", server.apiUrl() + "nowhere/")
        CacheFileManager.uploadFiles(app)
        run(UploadService::class.java)
        assertTrue(UploadData().queryAll().isEmpty())

        // A row the files server can't be reached for stops the pass and stays for the next one
        RestFileManager.changeHost("http://127.0.0.1:9/files/", "http://127.0.0.1:9/files/")
        UploadData("later.pdf", File(folder, "later.pdf").apply { writeText("x") }.path, "later.pdf").save()
        CacheFileManager.uploadFiles(app)
        run(UploadService::class.java)
        assertEquals(listOf("later.pdf"), UploadData().queryAll().map { it.id })
        UploadData().deleteAll()

        UploadData("kept.pdf", File(folder, "kept.pdf").apply { writeText("x") }.path, "kept.pdf").save()
        // With the API host unreachable as well, the row stays queued.
        RestManager.changeHost("http://127.0.0.1:9/api/", "http://127.0.0.1:9/api/")
        CacheFileManager.uploadFiles(app)
        run(UploadService::class.java)
        assertEquals(listOf("kept.pdf"), UploadData().queryAll().map { it.id })
    }

    @Test
    fun takePictureSavesTheCameraPhotoResizedCachesQueuesAndAnswers() {
        val main = main()
        // Grants the permissions up front, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO)
        val camera = ComponentName("camera.app", "Camera")
        // A fake camera that answers ACTION_IMAGE_CAPTURE with the default category, so the
        // capture intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        jsFiles(main).takePicture("""{"channel":"photo:cam","identifier":"cam.jpg"}""")
        // Positive picks the camera; the gallery test uses negative.
        photoDialog(DialogInterface.BUTTON_POSITIVE)
        val shot = started(main, FileManager.REQUEST_CODE_TAKE_PICTURE)
        // The camera is asked to write to the provider URI named after the identifier.
        assertEquals(Uri.parse("content://fr.obderia.sinimo.provider/files/cam.jpg"), shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // The test writes the photo itself, as the camera would, before the result arrives.
        File(folder, "cam.jpg").writeBytes(jpeg(1190, 800))
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null)
        val picture = answer("photo:cam")
        assertTrue(picture.getBoolean("success"))
        // 1190x800 comes back as 595x400: both sides are halved.
        assertEquals(listOf(595, 400), picture.getJSONObject("data").let { listOf(it.getInt("width"), it.getInt("height")) })
        assertEquals(File(folder, "cam.jpg").path, CacheFileManager.checkFileInCache("cam.jpg"))
        assertEquals(listOf("cam.jpg"), UploadData().queryAll().map { it.id })
        // Saving the photo also starts UploadService for the queued row.
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == UploadService::class.java.name })
    }

    @Test
    fun galleryPictureIsSavedAndAMissingOrOutsideOneAnswers1001() {
        val main = main()
        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { jpeg(1000, 1682).inputStream() }
        // Three rounds share the channel: a picked image, a result with no data, and an identifier
        // that climbs out of the folder.
        for ((id, data) in listOf("gal" to Intent().setData(uri), "gal" to null, "../out" to Intent().setData(uri))) {
            jsFiles(main).takePicture("""{"channel":"photo:gal","identifier":"$id"}""")
            photoDialog(DialogInterface.BUTTON_NEGATIVE)
            shadowOf(main).receiveResult(started(main, FileManager.REQUEST_CODE_OPEN_GALLERY).intent, Activity.RESULT_OK, data)
        }
        // All three answers arrive in call order, which the destructuring below relies on.
        waitFor { pageMessages("photo:gal").size == 3 }
        val (saved, missing, outside) = pageMessages("photo:gal").map { JSONObject(it) }
        // 1000x1682 comes back as 500x841, halved like the camera photo.
        assertEquals(listOf(500, 841), saved.getJSONObject("data").let { listOf(it.getInt("width"), it.getInt("height")) })
        assertEquals(File(folder, "gal.png").path, CacheFileManager.checkFileInCache("gal"))
        // Bytes 1 to 3 of a PNG file read PNG, so the gallery JPEG is stored as PNG.
        assertEquals("PNG", String(File(folder, "gal.png").readBytes().copyOfRange(1, 4)))
        // Only the first round queues an upload; the failed ones leave no row.
        assertEquals(listOf("gal"), UploadData().queryAll().map { it.id })
        for (failed in listOf(missing, outside)) assertEquals("""{"success":false,"data":"1001 - error"}""", failed.toString())
        // The ../out identifier must not create a file beside the files folder.
        assertFalse(File(folder.parentFile, "out.png").exists())
    }

    @Test
    fun saveFileCopiesQueuesCachesAndTellsThePage() {
        val main = main()
        ready(main)
        val source = File(app.cacheDir, "docs/devis.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF devis") }
        // The path does not exist, so no answer is expected on file:none.
        jsFiles(main).saveFile("""{"path":"${File(app.cacheDir, "none.pdf")}","channel":"file:none"}""")
        jsFiles(main).saveFile("""{"path":"$source","title":"Devis","channel":"file:saved"}""")
        val saved = answer("file:saved").getJSONObject("data")
        // The identifier is the source's file name, and the title is passed back as given.
        assertEquals("devis.pdf", saved.getString("identifier"))
        assertEquals("Devis", saved.getString("title"))
        assertEquals(File(folder, "devis.pdf").path, CacheFileManager.checkFileInCache("devis.pdf"))
        assertTrue(UploadData().queryAll().any { it.id == "devis.pdf" })
        // Checked only after the later call has answered.
        assertTrue(pageMessages("file:none").isEmpty())
    }

    @Test
    fun ensureFileSynchronisedUploadsByPathAndAnswersById() {
        val main = main()
        ready(main)
        val local = File(app.cacheDir, "sync.pdf").apply { writeText("%PDF sync") }
        jsFiles(main).ensureFileSynchronised("""{"type":"path","value":"$local","channel":"sync:path"}""")
        // By path, the local file is uploaded and its name comes back as the identifier.
        assertEquals("sync.pdf", answer("sync:path").getJSONObject("data").getString("identifier"))
        jsFiles(main).ensureFileSynchronised("""{"type":"id","value":"bienvenue.pdf","channel":"sync:id"}""")
        // By id, a file already on the server answers with its size from the stub data.
        assertEquals(601, answer("sync:id").getJSONObject("data").getInt("size"))
    }

    @Test
    fun ensureFileSynchronisedReuploadsTheCachedCopyElse404AndOffline503() {
        val main = main()
        ready(main)
        // The file exists only in the local cache, so the sync uploads that copy and answers its
        // identifier.
        CacheFileManager.saveCachePath("only-here.pdf", File(folder, "only-here.pdf").apply { writeText("%PDF here") }.path)
        jsFiles(main).ensureFileSynchronised("""{"type":"id","value":"only-here.pdf","channel":"sync:cached"}""")
        assertEquals("only-here.pdf", answer("sync:cached").getJSONObject("data").getString("identifier"))
        jsFiles(main).ensureFileSynchronised("""{"type":"id","value":"nowhere.pdf","channel":"sync:none"}""")
        // Neither cached nor on the server: the answer carries code 404.
        assertEquals(404, answer("sync:none").getJSONObject("data").getInt("code"))
        // With no active network, even a file the server holds answers 503.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        jsFiles(main).ensureFileSynchronised("""{"type":"id","value":"bienvenue.pdf","channel":"sync:offline"}""")
        assertEquals(503, answer("sync:offline").getJSONObject("data").getInt("code"))
    }

    @Test
    fun sharePdfDownloadsThenOpensTheShareChooser() {
        val main = main()
        CacheFileManager.sharePdf(main, "bienvenue.pdf")
        var chooser: Intent? = null
        // Takes started activities one by one until the chooser, dropping any others.
        waitFor { chooser = shadowOf(main).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared stream is the provider URI of the downloaded file.
        assertEquals(Uri.parse("content://fr.obderia.sinimo.provider/files/bienvenue.pdf"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(File(folder, "bienvenue.pdf").path, CacheFileManager.checkFileInCache("bienvenue.pdf"))
    }

    @Test
    fun downloadCompleteUpdatesItsCachedRequest() {
        login()
        val manager = app.getSystemService(DownloadManager::class.java)
        val ids = listOf("dm-failed.pdf", "dm-done.pdf").map { title ->
            manager.enqueue(DownloadManager.Request(Uri.parse(server.filesUrl() + title)).setTitle(title)).also {
                // Each CachedRequest is linked to its DownloadManager id through refId.
                CachedRequest(title, refId = it).save()
            }
        }
        shadowOf(shadowOf(manager).getRequest(ids[0])).setStatus(DownloadManager.STATUS_FAILED)
        shadowOf(shadowOf(manager).getRequest(ids[1])).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The finished file is written as DownloadManager would have written it.
        File(folder, "dm-done.pdf").writeText("%PDF done")
        for (id in ids) app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // A successful download removes its row.
        waitFor { CachedRequest().queryFirst { equalTo("id", "dm-done.pdf") } == null }
        // A failed download keeps its row, with the failed status recorded.
        assertEquals(DownloadManager.STATUS_FAILED, CachedRequest().queryFirst { equalTo("id", "dm-failed.pdf") }!!.status)
        assertEquals(File(folder, "dm-done.pdf").path, CacheFileManager.checkFileInCache("dm-done.pdf"))
    }

    @Test
    fun spaceCheckEvictsTheOldestCachedFilesFirst() {
        login()
        waitFor { DownloadData().queryAll().isNotEmpty() }
        // Dates 1 and 2 make old.pdf the older of the two.
        for ((id, date, size) in listOf(Triple("old.pdf", 1L, 300), Triple("new.pdf", 2L, 100))) {
            val file = File(folder, id).apply { writeBytes(ByteArray(size)) }
            CacheFileObject(id, file.path, date, size.toLong()).save()
        }
        // 600 of 1000 are free, 700 are asked for: the oldest file makes room
        Prefs.putLong(CacheFileManager.PREFS_MAX_SPACE, 1000)
        CacheFileManager.cacheFiles(app, listOf("bienvenue.pdf"), 700)
        assertFalse(File(folder, "old.pdf").exists())
        assertEquals("", CacheFileManager.checkFileInCache("old.pdf"))
        assertEquals(File(folder, "new.pdf").path, CacheFileManager.checkFileInCache("new.pdf"))
    }
}
