/*
 * Describes one filter entry: an index, a sign, values, and an extract flag defaulting to true.
 */
package fr.obderia.sinimo.managers.data

class IndexSignValue(var index: String, var sign: String, var extract: Boolean = true) {
    var values: ArrayList<String> = arrayListOf()

    override fun toString(): String {
        return "IndexSignValue(index='$index', sign='$sign', extract=$extract, values=$values)"
    }
}
