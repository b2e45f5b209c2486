/*
 * Request body that carries an otp_secret for the checkOTPCode PATCH call.
 */
package fr.obderia.sinimo.api.apidata

data class FinalizeLetRecoBody(
        val otp_secret: String
)
