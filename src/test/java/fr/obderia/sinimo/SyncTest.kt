/*
 * Runs the app's sync work against the stub server that SinImoTest provides: each test logs in,
 * starts a manager call or job, and uses waitFor until WorkManager state, EventBus posts, stored
 * rows or served pages show the result. A Probe is registered on EventBus only while probing runs
 * its block. changedServer writes a modified copy of the stub data and starts a second server, and
 * against points RestManager and RestFileManager at it for one block. ids reads rows back through
 * the served api/data pages, and indexes reads the schema on the app's own database connection.
 */
package fr.obderia.sinimo

import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiAppClient
import fr.obderia.sinimo.databases.AdminDatabaseManager
import fr.obderia.sinimo.databases.ClientDatabaseManager
import fr.obderia.sinimo.managers.ClientManager
import fr.obderia.sinimo.managers.TableManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.VersionManager
import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.ClientCreditModel
import fr.obderia.sinimo.managers.data.ClientModel
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.managers.data.UserModel
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import java.nio.file.Files
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

/** The sync jobs as the app enqueues them, against the stub server. */
class SyncTest : SinImoTest() {

    /** What the jobs post on EventBus; the last page's form as stored when GetFormTag comes. */
    class Probe(private val forms: String) {
        /**
         * Synchronized because these subscribers keep EventBus's default POSTING mode, which runs
         * them on whichever thread posts, such as a worker thread, while the test thread reads and
         * clears the list.
         */
        val events: MutableList<Any> = Collections.synchronizedList(mutableListOf())
        /**
         * Volatile so that a value written on the posting thread is seen by the test thread's
         * waitFor.
         */
        @Volatile var lastFormAtTag: String? = null

        /**
         * Runs inside the GetFormTag post, so it captures f31 as stored at that moment; a form not
         * yet stored still gives a non-null value, the one the forms test asserts before its
         * update.
         */
        @Subscribe fun on(e: SyncResponse) { if (e.tag == "GetFormTag") lastFormAtTag = AdminDatabaseManager.selectForm(forms, "view", "f31.html") }
        /**
         * String posts include the build version announced by the web build job, which the version
         * test looks for.
         */
        @Subscribe fun on(e: String) { events.add(e) }
        @Subscribe fun on(e: UserModel) { events.add(e) }
        @Subscribe fun on(e: ApiAppClient) { events.add(e) }
        @Subscribe fun on(e: ClientCreditModel) { events.add(e) }
        @Subscribe fun on(e: ClientModel) { events.add(e) }
    }

    /**
     * Unregistering in finally keeps a failed test's probe from collecting the posts of later
     * tests.
     */
    private fun <T> probing(block: (Probe) -> T): T {
        val probe = Probe("Form$mark").also { EventBus.getDefault().register(it) }
        return try { block(probe) } finally { EventBus.getDefault().unregister(probe) }
    }

    /**
     * Blocks on the future and returns every WorkInfo kept under that unique name, including
     * finished runs, which the version test relies on.
     */
    private fun infos(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Waits until no one-time work is left to run. */
    private fun settle() {
        // Counts consecutive idle polls: any busy poll resets the count, and the wait ends on the
        // eleventh idle poll in a row; for example, busy, five idle, busy, eleven idle.
        var quiet = 0
        waitFor(120) {
            // Periodic work is left out because it stays ENQUEUED between runs and would keep the
            // wait from ever ending.
            val busy = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED))
                .get().any { it.periodicityInfo == null }
            quiet = if (busy) 0 else quiet + 1
            quiet > 10
        }
    }

    /**
     * Any failure, such as a page that is not JSON or has no data field, gives an empty set, so a
     * waitFor on ids keeps waiting instead of throwing.
     */
    private fun ids(table: String): Set<String> = runCatching {
        JSONArray(JSONObject(get("api/data/$table").second).getString("data")).let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("id") } }
    }.getOrDefault(emptyList()).toSet()

    /** Read on the app's own connection to its client database. */
    private fun indexes(table: String): Set<String> =
        (ClientDatabaseManager::class.java.getDeclaredField("clientDB").apply { isAccessible = true }.get(null) as SQLiteDatabase)
            .rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND name NOT LIKE 'sqlite%'", arrayOf(table))
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }

    /**
     * Remaining lifetime in seconds: exp is in seconds, so the clock is divided by 1000; exp equal
     * to now plus 300 gives 300.
     */
    private fun expiresIn(jwt: String) = SinImoUtils.getObjectFromJwt(jwt).exp - System.currentTimeMillis() / 1000

    /** Points the app at [other] for [block], then stops it. */
    private fun <T> against(other: StubServer, block: () -> T): T = try {
        RestManager.changeHost(other.apiUrl(), other.apiUrl())
        RestFileManager.changeHost(other.filesUrl(), other.filesUrl())
        block()
    } finally {
        // Runs even when the block throws, so a failed test does not leave the extra server
        // running.
        other.stop()
    }

    /** Marks what this test's changed server brings (the databases and the stub server outlive a test). */
    private val stamp = System.nanoTime()
    private val mark = "m$stamp"

    /** A server on a copy of the data whose Contact indexes, Contact rows, forms and web build changed since, with a table without indexes. */
    private fun changedServer(build: String = "15.1/.."): StubServer {
        // The copy lives in a fresh temp directory, so the shared stubs/server-data files stay
        // unchanged.
        val dir = Files.createTempDirectory("stub-changed").toFile()
        File("stubs/server-data").copyRecursively(dir, overwrite = true)
        // A change date later than any last update the app has kept, so every entry stamped with
        // it counts as changed.
        val later = "2099-01-01 00:00:00"
        fun row(id: String, changed: String) = JSONObject().put("id", id).put("client_id", 1).put("deleted", false)
            .put("change_dt", changed).put("json", JSONObject().put("id", id).toString())
        val db = JSONObject(File(dir, "db.json").readText())
        // The first TableDefinition is taken to be Contact's, whose indexes the test checks: its
        // list drops email and adds this test's phone index.
        db.getJSONArray("TableDefinition").getJSONObject(0).put("indexes", "[\"last_name\",\"phone_$mark\"]").put("change_dt", later)
        db.getJSONArray("TableDefinition").put(JSONObject().put("table", "Note$mark").put("change_dt", later))
        // c-old's 2024 date is before the last update the first sync stored, so the test expects
        // it not to be fetched; c-new's 2099 date makes it due.
        db.getJSONObject("data").getJSONArray("Contact").put(row("c-old-$mark", "2024-02-01 00:00:00")).put(row("c-new-$mark", later))
        // Ids start after stamp mod 10^9, so they fit in an Int and differ between tests: a stamp
        // of 5_123_456_789_012 gives ids 456_789_013 to 456_789_043 for f1 to f31, one more than a
        // 30-row page.
        for (i in 1..31) db.getJSONArray("ObjectForm").put(JSONObject().put("id", (stamp % 1_000_000_000).toInt() + i).put("name", "f$i").put("type", "view")
            .put("object_name", "Form$mark").put("html", "<p>$i</p>").put("js", "").put("deleted", false).put("change_dt", later))
        File(dir, "db.json").writeText(db.toString())
        // The default build name is the one the version test expects to be refused.
        File(dir, "server.json").writeText(JSONObject(File(dir, "server.json").readText()).put("build_version", build).toString())
        return StubServer.start(0, dir, Files.createTempDirectory("stub-changed-store").toFile())
    }

    @Test
    fun tableDefinitionsMakeTablesAndIndexesThenRowsChangedSinceTheLastUpdateAreFetched() {
        // In seconds, to match the Prefs values, which are divided by 1000 below.
        val start = System.currentTimeMillis() / 1000
        login()
        val keys = listOf("TableDefinition", "Contact", "Property").map { "last_update_${it}_m1" }
        // Rows of both tables are served and every last-update key is set before the index checks.
        waitFor(60) { "c-0001" in ids("Contact") && "p-0001" in ids("Property") && keys.all { Prefs.getLong(it, 0) > 0 } }
        assertTrue(indexes("Contact").containsAll(setOf("Contact_last_name", "Contact_email")))
        assertTrue(indexes("Property").containsAll(setOf("Property_city", "Property_kind")))
        // Each answer's Nx-Timestamp is kept as the next If-Modified-Since
        keys.forEach { assertTrue(it, Prefs.getLong(it, 0) / 1000 in start..System.currentTimeMillis() / 1000) }

        against(changedServer()) {
            TableManager.update(app)
            waitFor(60) { "c-new-$mark" in ids("Contact") }
        }
        // The changed definition's new index is made and the one it left out dropped
        assertTrue(indexes("Contact").containsAll(setOf("Contact_last_name", "Contact_phone_$mark")))
        assertFalse("Contact_email" in indexes("Contact"))
        // Property's definition was not touched, so its indexes stay.
        assertTrue(indexes("Property").containsAll(setOf("Property_city", "Property_kind")))
        assertFalse("c-old-$mark" in ids("Contact"))
    }

    @Test
    fun formsArePagedThirtyAtATimeUpToNxTotalRowsThenAnnounced() {
        login()
        assertEquals("", AdminDatabaseManager.selectForm("Form$mark", "view", "f31.html"))
        val lastFormAtTag = probing { probe ->
            against(changedServer()) {
                TableManager.update(app)
                // The wait ends at the first GetFormTag even if f31 is missing, so the assertion
                // below, not a timeout, reports a form stored late.
                waitFor(60) { probe.lastFormAtTag != null }
            }
            probe.lastFormAtTag
        }
        // 31 new forms: the second page was stored before the announcement
        assertEquals("<p>31</p>", lastFormAtTag)
        assertEquals(200 to "<p>1</p>", get("api/form/Form$mark/view/f1.html"))
    }

    @Test
    fun userAgencyCreditAndClientAreStoredAndPosted() {
        login()
        val kinds = listOf(UserModel::class.java, ApiAppClient::class.java, ClientCreditModel::class.java, ClientModel::class.java)
        // Both calls run while the probe listens, and the wait needs at least one post of each of
        // the four kinds.
        probing { probe ->
            UserManager.callUser(app)
            ClientManager.callClient(1)
            waitFor(60) { kinds.all { kind -> probe.events.any { kind.isInstance(it) } } }
        }
        assertEquals("agent@agence-exemple.test", UserModel().queryFirst()!!.login)
        assertEquals("Agence Exemple", AppClientModel().queryFirst()!!.commercialName)
        assertEquals(120L, ClientCreditModel().queryFirst()!!.credits)
        assertEquals("Agence Exemple SARL", ClientModel().queryFirst()!!.compagny)
        assertEquals("12345678900011", ClientModel().queryFirst()!!.stret)
    }

    @Test
    fun periodicUpdateJobFetchesTheUserAndTheTables() {
        login()
        // No user is stored yet, so the one awaited below is stored by work started after this
        // point.
        assertNull(UserModel().queryFirst())
        TableManager.updateWork()
        waitFor(60) { UserModel().queryFirst() != null }
        // 15 × 60 × 1000 is 900,000 ms, WorkManager's minimum repeat interval for periodic work.
        assertEquals(15 * 60 * 1000L, infos("UpdateJobTag").single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun aTokenExpiringWithinTenMinutesIsRenewedBeforeTheCall() {
        // A lifetime of 300 puts the login's token inside the 600-second window that the check
        // below expects.
        server.setTokenLifetime(300)
        try {
            login()
            assertTrue(expiresIn(UserManager.getJWT()) <= 600)
        } finally {
            // Restored before callUser, so the renewed token gets the long lifetime the final
            // check needs; finally also restores it if the login fails.
            server.setTokenLifetime(3600)
        }
        UserManager.callUser(app)
        waitFor(60) { UserModel().queryFirst() != null }
        assertTrue(expiresIn(UserManager.getJWT()) > 600)
    }

    @Test
    fun answersDecideRetryOrCancelAndTheSyncStatusShownByTheMainScreen() {
        open(MainActivity::class.java, login())
        // The start-up sync has to finish before its status is read.
        settle()
        // The last script the web view got that carries a synchro: status, read under the list's
        // lock because other threads add to it; it throws if there is none yet.
        fun lastSync() = synchronized(RecordingWebView.loaded) { RecordingWebView.loaded.last { "postMessage(`synchro:" in it } }
        // single throws unless exactly one stored request state ends with the path.
        fun state(path: String) = RequestState().queryAll().single { it.request.endsWith(path) }
        assertTrue(lastSync().contains("synchro:success"))
        assertEquals(RequestState.State.DONE, state("/TableDefinition").state)

        // 403 / 12005, another client's resource: given up, a failure with the server's message
        ClientManager.callClient(2)
        // FAILED means the job gave up instead of scheduling another attempt.
        waitFor(60) { infos("GetClientJob2Job").single().state == WorkInfo.State.FAILED }
        waitFor { lastSync().contains("synchro:failure") }
        assertTrue(lastSync(), lastSync().contains("refus"))
        state("/Client").let { assertEquals(RequestState.State.CANCELED, it.state); assertEquals(12005, it.statusCode) }

        // No server (a 5xx answer): tried again later, the sync is pending
        RestManager.changeHost("http://127.0.0.1:1/api/", "http://127.0.0.1:1/api/")
        UserManager.callUser(app)
        // ENQUEUED after one run attempt is the retry; the request state below stays TRYING rather
        // than CANCELED.
        waitFor(60) { infos("GetUserInfoTag").single().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        waitFor { lastSync().contains("synchro:pending") }
        assertEquals(RequestState.State.TRYING, state("/User").state)

        // 403 / 12003, an expired token: renewed with the stored credentials, then tried again
        RestManager.changeHost(server.apiUrl(), server.apiUrl())
        val old = UserManager.getJWT()
        server.expireTokens()
        ClientManager.callAppClient(1)
        waitFor(60) { infos("GetAppClientJob1Job").single().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        // A different token shows that the renewal happened before the retry.
        assertNotEquals(old, UserManager.getJWT())
    }

    @Test
    fun aNewerWebBuildIsUnpackedByVersionAndAnnouncedButAnUnsafeVersionNameIsRefused() {
        val main = open(MainActivity::class.java, login())
        // The build the login asked for
        waitFor(60) { VersionManager.getCurrentBuildVersion(app) == "14.0.7" && infos("WebviewFilesJob").all { it.state.isFinished } }
        assertTrue(get("").second.contains("Version web 14.0.7"))

        probing { probe ->
            against(changedServer("14.0.8")) {
                VersionManager.updateFiles(app)
                waitFor(60) { "14.0.8" in probe.events && infos("WebviewFilesJob").all { it.state.isFinished } }
            }
            // Builds are unpacked under web/<major>/<version>/dist, beside the earlier ones.
            assertTrue(File(app.filesDir, "web/14/14.0.8/dist/index.html").exists())
            assertEquals("14.0.8", VersionManager.getCurrentBuildVersion(app))
            waitFor { main.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text == app.getString(R.string.new_build_version) }

            // A build named "15.1/..": nothing is unpacked, saved or announced
            probe.events.clear()
            // Ids of the runs so far, so the wait below waits for a new run.
            val before = infos("WebviewFilesJob").map { it.id }
            against(changedServer("15.1/..")) {
                VersionManager.updateFiles(app)
                waitFor(60) { infos("WebviewFilesJob").any { it.id !in before && it.state.isFinished } }
            }
            assertEquals(emptyList<Any>(), probe.events.filter { it is String && it.isNotEmpty() })
        }
        assertEquals("14.0.8", VersionManager.getCurrentBuildVersion(app))
        // web/14 still holds only the three builds, so nothing was unpacked for the refused name.
        assertEquals(setOf("14.0.6", "14.0.7", "14.0.8"), File(app.filesDir, "web/14").list()!!.toSet())
    }

}
