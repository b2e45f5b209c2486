package fr.obderia.sinimo.server

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Volley request handing back the raw response body. The response headers are kept in
 * [responseHeaders]; params, when given, are sent as the form body.
 */
open class InputStreamRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener?,
    private val params: HashMap<String, String>?
) : Request<ByteArray>(method, url, errorListener) {

    var responseHeaders: Map<String, String> = emptyMap()
        private set

    override fun getParams(): MutableMap<String, String>? = params

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
        if (response?.data == null) return Response.error(ParseError(response))
        responseHeaders = response.headers ?: emptyMap()
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray) {
        listener.onResponse(response)
    }
}
