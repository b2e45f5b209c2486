package fr.obderia.sinimo.api.exceptions

/**
 * Throwable holding an API error code, message and HTTP status, defaulting to -1, "Interrupted"
 * and -1.
 */
class SinImoException(
        var errorCode: Int = -1,
        var errorMessage: String = "Interrupted",
        var statusCode: Int = -1
) : Throwable()
