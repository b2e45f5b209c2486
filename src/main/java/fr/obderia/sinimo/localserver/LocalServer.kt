/*
 * Runs a loopback HTTP server that starts on construction and keeps the admin and client database
 * managers open while running; each request goes to Router.switchMethod with its parameters and
 * any POST body.
 */
package fr.obderia.sinimo.localserver

import android.content.Context

import fi.iki.elonen.NanoHTTPD

import fr.obderia.sinimo.databases.AdminDatabaseManager
import fr.obderia.sinimo.databases.ClientDatabaseManager

import java.net.BindException
import java.net.InetAddress

class LocalServer(private val ctx: Context, port: Int = 8080) :
    NanoHTTPD(InetAddress.getLoopbackAddress().hostAddress, port) {
    private val TAG = "LocalServer"
    /**
     * Socket read timeout in milliseconds: 60 * 1000 * 3 = 180000, three minutes.
     */
    private val TIMEOUT = 60 * 1000 * 3

    init {
        run()
    }

    override fun serve(session: IHTTPSession): Response {
        val postData = if (session.method == Method.POST) {
            val data = HashMap<String, String>()
            // NanoHTTPD stores a non-form POST body under postData; form fields go to parameters,
            // leaving postData null.
            session.parseBody(data)
            data["postData"]
        } else null

        session.getQueryParameterString()

        return Router.switchMethod(ctx, session.method,  session.uri, session.parameters, postData).apply {
            // Only the app's own page, served from this server, may read the answers.
            addHeader("Access-Control-Allow-Origin", "http://$hostname:$listeningPort")
        }
    }

    fun run() {
        try {
            if (isAlive) shutdown()
            start(TIMEOUT)
            AdminDatabaseManager.start()
            ClientDatabaseManager.start()
        } catch (e: BindException) {
            shutdown()
            e.printStackTrace()
            throw e
        }
    }

    fun shutdown() {
        // Database to close
        AdminDatabaseManager.stop()
        ClientDatabaseManager.stop()
        // Server to close
        closeAllConnections()
        stop()
    }
}
