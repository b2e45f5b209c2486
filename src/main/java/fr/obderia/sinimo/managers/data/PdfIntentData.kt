/*
 * Immutable record of a PDF path, actions, id, channel, title and signed flag, all of them
 * nullable.
 */
package fr.obderia.sinimo.managers.data

data class PdfIntentData(val path: String?, val actions: String?, val id : String?, val channel: String?, val title: String?, val isSigned: Boolean?) {
}
