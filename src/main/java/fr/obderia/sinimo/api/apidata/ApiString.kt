package fr.obderia.sinimo.api.apidata

/**
 * A single string returned by the API, e.g. the JWT answered to POST me. Defaults to "", so a
 * missing value key reads as an empty answer.
 */
data class ApiString(
    val value: String = ""
)
