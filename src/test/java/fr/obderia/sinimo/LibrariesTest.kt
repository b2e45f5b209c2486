/*
 * Exercises the shared libraries the app builds on: kobservation's observable values and delegated
 * properties, zip extraction in NxUtils, and the nxapi Retrofit client with its default headers
 * and its mapping of failures to codes. The first two tests build and check their own objects. The
 * last test moves one RetrofitCreator from hosts that cannot answer to the test server that
 * SinImoTest provides, so its steps depend on the order they run in.
 */
package fr.obderia.sinimo

import fr.obderia.kotlin.lib.kobservation.observable
import fr.obderia.kotlin.lib.kobservation.observableProperty
import fr.obderia.kotlin.lib.kobservation.observer
import fr.obderia.nxapi.RestManagerParent
import fr.obderia.nxapi.RetrofitCreator
import fr.obderia.nxapi.build
import fr.obderia.nxapi.syncBuild
import fr.obderia.nxhelpers.utils.NxUtils
import fr.obderia.sinimo.api.interface_.RetrofitServices
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibrariesTest : SinImoTest() {

    @Test
    fun observersSeeUpdatesInOrderOnceTheValueIsSet() {
        val seen = mutableListOf<String>()
        // beforeUpdate works as a gate: it returns false for a negative value, so update(-1)
        // leaves the value at 2 and notifies no one. That is why no entry for -1 appears in the
        // expected list. afterUpdate runs after the observers, as the expected order shows.
        val level = observable(1, beforeUpdate = { _, _, new -> new >= 0 }, afterUpdate = { _, v -> seen += "after $v" })
        // The four-argument observer also receives the source, and source.value() already returns
        // the new value while it runs.
        level += observer { _, source, old, new -> seen += "first $old>$new now ${source.value()}" }
        val second = observer<Int> { _, v -> seen += "second $v" }
        level += second
        level.update(2)
        level.update(-1)
        // Once second is removed, it is missing from the update to 3. The first observer and
        // afterUpdate still run.
        level -= second
        level.update(3)
        assertEquals(listOf("first 1>2 now 2", "second 2", "after 2", "first 2>3 now 3", "after 3"), seen)

        val property = observableProperty("a")
        // name is delegated to property, so assigning it notifies property's observers just as
        // update does.
        var name by property
        property += observer { _, old, new -> seen += "$old>$new" }
        name = "b"
        assertEquals("b", name)
        assertEquals("a>b", seen.last())
    }

    @Test
    fun extractWritesTheArchiveAndRefusesEntriesOutsideTheFolder() {
        val dir = Files.createTempDirectory("extract").toFile()
        val zip = File(dir, "web.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            // A file may come without an entry for its folder
            for ((name, text) in listOf("dist/" to null, "dist/index.html" to "<html/>", "dist/js/app.js" to "1", "../outside.txt" to "x", "dist/../../up.txt" to "y")) {
                // Entries with null text are written empty, and "dist/" is the folder entry. The
                // last two names lead out of the target folder: the first starts with "..", and
                // the second climbs back out through dist.
                out.putNextEntry(ZipEntry(name))
                text?.let { out.write(it.toByteArray()) }
                out.closeEntry()
            }
        }
        val target = File(dir, "out")
        // The call still returns true although two entries are refused, so a refused entry does
        // not fail the whole archive.
        assertTrue(NxUtils.extractFromExternalZip(zip.path, target.path))
        assertEquals("<html/>", File(target, "dist/index.html").readText())
        assertEquals("1", File(target, "dist/js/app.js").readText())
        assertFalse(File(dir, "outside.txt").exists())
        assertFalse(File(dir, "up.txt").exists())
        // Listing dir checks that nothing was written beside the target under any name.
        assertEquals(setOf("web.zip", "out"), dir.list()!!.toSet())
    }

    @Test
    fun callsMapFailuresToCodesAndReadTheNxHeaders() {
        // A one-second read timeout keeps the timeout case below short. The debug path sits on a
        // domain that never resolves, so the first call fails on name lookup.
        val creator = RetrofitCreator(RetrofitCreator.RetrofitData(appInstall = "install-1", appVersion = "1.3.4", packageName = "fr.obderia.sinimo",
            debugPath = "http://nowhere.invalid/", secondReadTimeOut = 1))
        // The Authorization header checked below is the Basic scheme of this user and password,
        // base64 encoded as that scheme requires.
        creator.setBasicAuth("agent", "secret")
        val headers = creator.getDefaultHeaders()
        assertEquals("install-1", headers["Nx-App-Install"])
        assertEquals("1.3.4", headers["Nx-App-Version"])
        assertEquals("android-fr.obderia.sinimo", headers["Nx-App-Identifier"])
        assertEquals("Basic YWdlbnQ6c2VjcmV0", headers["Authorization"])
        val api = object : RestManagerParent(creator) {}
        // client goes through callSynchApi, whose lambda receives the header map and adds a jwt
        // entry before executing. call only builds the request with api.nxHeaders, leaving build
        // (suspending) or syncBuild (blocking) to run it.
        val client = { token: String -> api.callSynchApi(RetrofitServices::class.java) { h, s -> h["jwt"] = token; s.getClient(h, 1).execute() } }
        val call = { api.callApi(RetrofitServices::class.java).getClient(api.nxHeaders, 1) }

        // A failure with no HTTP answer is turned into a code plus the exception's simple name. An
        // unknown host gives 500.
        assertEquals(500 to "UnknownHostException", client("").let { it.httpResponseCode to it.httpResponseError })
        // ServerSocket(0) binds a free port and never answers, so the connection opens but the
        // read times out, which maps to 522.
        ServerSocket(0).use { silent ->
            // Connects, then no answer within the read timeout.
            creator.changeHost("http://127.0.0.1:${silent.localPort}/")
            assertEquals(522 to "SocketTimeoutException", runBlocking { call().build() }.let { it.httpResponseCode to it.httpResponseError })
        }
        // The use block has closed the socket, so the same host now refuses the connection:
        // SocketException, mapped to 500.
        assertEquals(500 to "SocketException", call().syncBuild().let { it.httpResponseCode to it.httpResponseError })

        creator.changeHost(server.apiUrl())
        val refused = client("not-a-token")
        // A bad token reaches the real server, which answers 401. nxError then holds the server's
        // own error code and message.
        assertEquals(401, refused.httpResponseCode)
        assertEquals(12004L to "Jeton invalide", refused.nxError)
        assertFalse(refused.isSuccessful)
        val login = runBlocking { api.callApi(RetrofitServices::class.java) { h, s -> s.postMe(h, "agent@agence-exemple.test", "Demo-1234").execute() } }
        assertTrue(login.isSuccessful && login.item != null)
        // nxTimestamp must come back above this bound, which shows it was read from the answer.
        assertTrue(login.nxTimestamp > 1_700_000_000)
    }
}
