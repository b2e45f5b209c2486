package fr.obderia.sinimo.managers.data

/**
 * Class pour la réponse d'un PDF
 */
class PdfResponse(var identifier: String, var title: String, var size: Long)
