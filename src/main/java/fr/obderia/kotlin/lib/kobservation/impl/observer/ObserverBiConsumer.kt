/*
 * Adapts a lambda to Observer, passing it this observer, the old value and the new value while
 * dropping the source observable.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observer

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

class ObserverBiConsumer<T: Any>( val observerConsumer: (Observer<T>, T?, T) -> Unit) : Observer<T> {

    override fun onUpdate(observable : Observable<T>, oldValue: T?, newValue: T) {
        observerConsumer.invoke(this, oldValue, newValue)
    }

}
