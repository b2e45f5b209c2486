/*
 * Holds a nullable current value; observers join with += and leave with -=.
 */
package fr.obderia.kotlin.lib.kobservation.intf

interface Observable<out T: Any> {
    operator fun plusAssign(observer : Observer<T>)
    operator fun minusAssign(observer: Observer<T>)
    fun value() : T?
}
