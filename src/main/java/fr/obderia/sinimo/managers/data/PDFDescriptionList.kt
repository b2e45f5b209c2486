/*
 * ArrayList of PDFDescription whose overrides only delegate to ArrayList, so it behaves like the
 * plain list.
 */
package fr.obderia.sinimo.managers.data

/**
 * Classe base sur une liste de PDF description (PDFDescription)
 */
class PDFDescriptionList: ArrayList<PDFDescription>() {

    /**
     * PDFDescription does not override equals, so contains, indexOf and remove match by identity.
     */
    override fun contains(description: PDFDescription): Boolean {
        return super.contains(description)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(description: PDFDescription): Int {
        return super.indexOf(description)
    }

    override fun lastIndexOf(description: PDFDescription): Int {
        return super.lastIndexOf(description)
    }

    override fun remove(description: PDFDescription): Boolean {
        return super.remove(description)
    }

    /**
     * Removes by position, unlike remove, which matches an element.
     */
    override fun removeAt(index: Int): PDFDescription {
        return super.removeAt(index)
    }
}
