/*
 * Turns Volley errors into SinImoException values, taking the HTTP status and the server's error
 * headers from the network response when there is one.
 */
package fr.obderia.sinimo.api.exceptions

import com.android.volley.VolleyError

interface SinImoExceptionInterface {
    fun createSinImoException() = SinImoException()

    fun createSinImoException(errorCode: Int, errorMessage: String, status: Int) = SinImoException(errorCode, errorMessage, status)

    fun getException(volleyError: VolleyError): SinImoException {
        var errorCode: Int
        var errorMessage: String
        val statusCode: Int

        if (volleyError.networkResponse != null) {
            statusCode = volleyError.networkResponse.statusCode
            // A missing Nx-Error-Code header falls back to 400, but a non-numeric value makes
            // toInt throw NumberFormatException.
            errorCode = volleyError.networkResponse.headers?.get("Nx-Error-Code")?.toInt() ?: 400
            errorMessage = volleyError.networkResponse.headers?.get("Nx-Error") ?: ""
        } else {
            // With no network response, the default exception (-1, "Interrupted", -1) is returned.
            return createSinImoException()
        }

        return createSinImoException(errorCode, errorMessage, statusCode)
    }
}
