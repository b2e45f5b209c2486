package fr.obderia.sinimo.managers.data

/**
 * This is a plain class, so list lookups match the same instance, not equal content.
 */
class PDFDescription(
    var type: String, // Le type de la description
    var content: String // Le contenu de la description
)
