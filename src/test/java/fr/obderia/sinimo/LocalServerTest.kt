package fr.obderia.sinimo

import android.util.Base64
import androidx.work.WorkManager
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.vicpin.krealmextensions.queryAll
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.services.data.DownloadData
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.databases.ClientDatabaseManager
import fr.obderia.sinimo.localserver.LocalServer
import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.RealmClientData
import fr.obderia.sinimo.utils.PathFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page's calls to the local server (LocalServer/Router) on 127.0.0.1:8080, as SinImmo starts it. */
class LocalServerTest : SinImoTest() {

    /**
     * Setting doOutput and writing a body makes HttpURLConnection send a POST unless method names
     * another verb. The jwt header is set only when a token is passed.
     */
    private fun open(url: String, body: String?, method: String?, jwt: String? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            jwt?.let { setRequestProperty("jwt", it) }
            method?.let { requestMethod = it }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    /**
     * Bodies of answers with status 400 or above are read from errorStream, because inputStream
     * throws for them. A missing stream gives an empty body.
     */
    private fun call(path: String, body: String? = null, method: String? = null): Pair<Int, String> =
        open("http://127.0.0.1:8080/$path", body, method).let { c ->
            c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.reader()?.readText() ?: "")
        }

    /** The data of the StandardResponse answered to a GET. */
    private fun data(path: String) = JSONObject(call(path).second).getString("data")

    /**
     * Returns only the status code. A row posted with deleted true must then be left out of every
     * read.
     */
    private fun post(table: String, id: String, json: String, deleted: Boolean = false) =
        call("api/data/$table", JSONObject().put("id", id).put("json", json).put("deleted", deleted).toString()).first

    /** Logs in, then waits for the tables and rows the sync jobs bring. */
    private fun loginAndSync() {
        login()
        // Polls until Contact holds the seeded row c-0001. A read that throws while the tables are
        // not ready yet counts as false instead of ending the wait.
        waitFor(60) { runCatching { data("api/data/Contact").contains("c-0001") }.getOrDefault(false) }
    }

    @Test
    fun webFilesComeFromTheCurrentDistFolderAndNeverFromOutsideIt() {
        val dist = File(PathFile.getCurrentSinImoDistFolder(app))
        File(dist, "js").mkdirs()
        File(dist, "js/app.js").writeText("var app = 1;")
        // dist-old sits next to dist and secret.txt sits in filesDir, so each can only be reached
        // by climbing out of dist.
        File(dist.parentFile, "dist-old").mkdirs()
        File(dist.parentFile, "dist-old/app.js").writeText("old")
        File(app.filesDir, "secret.txt").writeText("secret")
        val index = File(dist, "index.html").readText()

        assertEquals(200 to "var app = 1;", call("js/app.js"))
        // The root, a missing file and paths leading out of dist (a sibling folder, the files folder) give index.html
        for (path in listOf("", "?embeddedWebview=true&platform=android", "missing/page", "%2e%2e/dist-old/app.js",
                "%2e%2e/%2e%2e/%2e%2e/%2e%2e/secret.txt"))
            assertEquals(path, 200 to index, call(path))
        // Only the app's own page may read the answers, and a second server can't take the port
        assertEquals("http://127.0.0.1:8080", open("http://127.0.0.1:8080/js/app.js", null, null).getHeaderField("Access-Control-Allow-Origin"))
        // The constructor binds the port at once, so the refusal shows as a BindException thrown
        // from it.
        assertThrows(BindException::class.java) { LocalServer(app) }
    }

    @Test
    fun dataIsReadWithFiltersFieldsOrderAndLimitWithoutDeletedRows() {
        loginAndSync()
        // Rows of this test only (other tests' rows come back from the server): marked with its batch
        val batch = "b" + System.nanoTime()
        // All four rows carry the batch mark. t-3 is posted as deleted, Durand has no age, and
        // Moreau is the only live row without an email.
        for ((id, json, deleted) in listOf(Triple("t-1", """{"last_name":"Petit","age":30,"email":"p@x.test"}""", false),
                Triple("t-2", """{"last_name":"Moreau","age":45}""", false), Triple("t-3", """{"last_name":"Martin","age":52}""", true),
                Triple("t-4", """{"last_name":"Durand","email":"d@x.test"}""", false)))
            assertEquals(200, post("Contact", "$id-$batch", JSONObject(json).put("batch", batch).toString(), deleted))
        // A batch with a row that can't be stored is refused, and rolled back: the reads below still run
        assertTrue(ClientDatabaseManager.insertOrUpdate("Missing$batch", listOf(ClientData("m-1", "{}"))).isNotEmpty())

        // names asks for two fields sorted by last_name and always filters on the batch, so query
        // only adds conditions. With the three live rows, the unfiltered result is Durand, Moreau,
        // Petit.
        fun names(query: String) = JSONArray(data("api/data/Contact?fields=last_name,age&order=last_name&filter[]=batch,eq,$batch$query")).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).getString("last_name") }
        }
        assertEquals(listOf("Durand", "Moreau", "Petit"), names(""))
        // Traced on Petit 30, Moreau 45 and Durand with no age: gt 30 drops Petit, which equals
        // 30. le 45 keeps both aged rows, while Durand, having no age, fails the comparison. btw
        // A,N drops Petit because it sorts after N. M%25 decodes to M%. limit=1,1 skips one row
        // and takes one, which in name order is Moreau.
        mapOf(
            "&filter[]=age,gt,30" to listOf("Moreau"),
            "&filter[]=age,le,45" to listOf("Moreau", "Petit"),
            "&filter[]=last_name,neq,Petit" to listOf("Durand", "Moreau"),
            "&filter[]=last_name,in,Petit,Durand" to listOf("Durand", "Petit"),
            "&filter[]=last_name,btw,A,N" to listOf("Durand", "Moreau"),
            "&filter[]=last_name,like,M%25" to listOf("Moreau"),
            "&filter[]=email,null" to listOf("Moreau"),
            "&filter[]=email,nnull&filter[]=age,ge,30" to listOf("Petit"),
            "&limit=1,1" to listOf("Moreau"),
        ).forEach { (query, expected) -> assertEquals(query, expected, names(query)) }

        // c-0001 arrived through the sync and is read by its id.
        assertEquals("Jeanne", JSONObject(data("api/data/Contact/c-0001")).getString("first_name"))
        assertEquals(30, JSONObject(data("api/data/Contact/t-1-$batch")).getInt("age"))
        // A deleted row answers 404, the same as an id that does not exist.
        assertEquals(404, call("api/data/Contact/t-3-$batch").first)
        assertEquals(404, call("api/data/Contact/none").first)
    }

    @Test
    fun postedDataIsStoredThenSentToTheServerWhichDropsTheQueuedCopy() {
        loginAndSync()
        // nanoTime makes the id unique, since the server keeps rows from earlier tests and runs.
        val id = "t-" + System.nanoTime()
        assertEquals(200, post("Contact", id, """{"last_name":"Leroy"}"""))
        assertEquals("Leroy", JSONObject(data("api/data/Contact/$id")).getString("last_name"))

        // RealmClientData holds the rows still waiting to be sent. It empties once the sync job
        // has posted them and the server accepted them.
        waitFor(60) { RealmClientData().queryAll().isEmpty() }
        // Reads straight from the test server's API with the user's token, going around the local
        // server.
        val onServer = open(server.apiUrl() + "data/Contact", null, null, UserManager.getJWT()).inputStream.reader().readText()
        assertTrue(onServer, onServer.contains(id))

        // A post cancelled before it could reach the server (as logout cancels the work) holds back no later one
        RestManager.changeHost("http://127.0.0.1:9/api/", "http://127.0.0.1:9/api/")
        assertEquals(200, post("Contact", id, """{"last_name":"Roux"}"""))
        WorkManager.getInstance(app).cancelAllWork()
        RestManager.changeHost(server.apiUrl(), server.apiUrl())
        assertEquals(200, post("Contact", id, """{"last_name":"Roux"}"""))
        waitFor(60) { RealmClientData().queryAll().isEmpty() }
    }

    @Test
    fun formsStoredAtLoginAreServedByObjectTypeAndName() {
        login()
        // The forms were stored at login. The path is made of the object type, then view, then the
        // stored file name.
        assertEquals(200 to "<ul class=\"contacts\"></ul>", call("api/form/Contact/view/list.html"))
        // The form of the client's network, not another network's
        assertEquals(200 to "<ul class=\"properties\"></ul>", call("api/form/Property/view/list.html"))
        // Only the exact stored name matches: a different extension or a different name gives 404.
        assertEquals(404, call("api/form/Contact/view/list.js").first)
        assertEquals(404, call("api/form/Contact/view/missing.html").first)
        // A name holding extra dots is still matched whole.
        assertEquals(200 to "<div class=\"fiche\"></div>", call("api/form/Contact/view/fiche.v2.html"))
    }

    @Test
    fun filesAreDownloadedThenCachedQueuedAndMerged() {
        login()
        // The reference bytes come from the stub server's files folder, relative to the test run's
        // working directory.
        val served = File("stubs/server-data/files/bienvenue.pdf").readBytes()
        assertEquals("", CacheFileManager.checkFileInCache("bienvenue.pdf"))
        // The first pass fetches the file from the files server and the second must be served from
        // the cache. Both must return the same bytes.
        repeat(2) { // downloaded from the files server, then read from the cache
            val c = open("http://127.0.0.1:8080/api/file/bienvenue.pdf", null, null)
            assertEquals(200, c.responseCode)
            assertArrayEquals(served, c.inputStream.readBytes())
            assertTrue(CacheFileManager.checkFileInCache("bienvenue.pdf").isNotEmpty())
        }
        // A file the files server lacks is answered with 400.
        assertEquals(400, call("api/file/absent.pdf").first)

        // The cache call takes a list of ids. A file not yet downloaded, such as other.pdf, is
        // recorded as a DownloadData row to fetch later.
        assertEquals(200, call("api/file/cache", """{"ids":["bienvenue.pdf","other.pdf"]}""").first)
        assertTrue(DownloadData().queryAll().any { it.id == "other.pdf" })

        // Builds a one-page blank PDF in memory, to be sent as base64 content.
        val page = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }
        // Merge accepts files given by id (fetched or cached) or by base64 content. It answers
        // with the path of the merged PDF in data.
        val (code, body) = call("api/file/merge", JSONObject().put("files", JSONArray()
            .put(JSONObject().put("type", "id").put("content", "bienvenue.pdf"))
            .put(JSONObject().put("type", "base64").put("content", Base64.encodeToString(page.toByteArray(), Base64.NO_WRAP)))).toString())
        assertEquals(200, code)
        val merged = File(JSONObject(body).getString("data"))
        assertEquals(PathFile.getSinImoTempFolder(app), merged.parent)
        // The merged file must hold the served file's pages plus the one blank page.
        val pages = PDDocument.load(served).use { it.numberOfPages }
        PDDocument.load(merged).use { assertEquals(pages + 1, it.numberOfPages) }
        // A file the server does not have: the download's error
        JSONObject(call("api/file/merge", """{"files":[{"type":"id","content":"absent.pdf"}]}""").second).let {
            assertFalse(it.getBoolean("success"))
            assertEquals(400, it.getInt("code"))
        }
        // Without a login the missing file can't be fetched
        RestManager.changeHost("http://127.0.0.1:9/api/", "http://127.0.0.1:9/api/")
        // The failed download's error code is passed through as the code of the merge answer.
        assertEquals(401, JSONObject(call("api/file/merge", """{"files":[{"type":"id","content":"absent.pdf"}]}""").second).getInt("code"))
    }

    @Test
    fun malformedRequestsGetTheStandardError() {
        // Each case is malformed: an empty body where JSON is required, an unknown API path, or
        // PUT on the data route. The empty string still makes open send a POST with no content.
        // Every case must give HTTP 400 and a body with success false and code 400.
        for ((path, body, method) in listOf(Triple("api/data/Contact", "", null), Triple("api/file/cache", "", null),
                Triple("api/file/merge", "", null), Triple("api/unknown", "{}", null), Triple("api/data/Contact", "{}", "PUT"))) {
            val (code, text) = call(path, body, method)
            assertEquals(path, 400, code)
            JSONObject(text).let { assertFalse(it.getBoolean("success")); assertEquals(400, it.getInt("code")) }
        }
    }
}
