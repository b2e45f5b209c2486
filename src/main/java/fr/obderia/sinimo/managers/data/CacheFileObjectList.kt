/*
 * ArrayList of CacheFileObject in which each override just calls the ArrayList version, so lookup,
 * removal and size behave as in a plain ArrayList.
 */
package fr.obderia.sinimo.managers.data

import java.util.ArrayList

class CacheFileObjectList() : ArrayList<CacheFileObject>() {
    override fun contains(element: CacheFileObject): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun indexOf(element: CacheFileObject): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: CacheFileObject): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: CacheFileObject): Boolean {
        return super.remove(element)
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until size.
     */
    override fun removeAt(index: Int): CacheFileObject {
        return super.removeAt(index)
    }
}
