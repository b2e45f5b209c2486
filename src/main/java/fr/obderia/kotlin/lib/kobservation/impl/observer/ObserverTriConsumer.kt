/*
 * Adapts a lambda to Observer, forwarding this observer, the source observable, the old value and
 * the new value unchanged, in that order.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observer

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

class ObserverTriConsumer<T: Any>( val observerSourceConsumer: (Observer<T>, Observable<T>,T?, T) -> Unit) : Observer<T> {

    override fun onUpdate(observable : Observable<T>, oldValue: T?, newValue: T) {
        observerSourceConsumer.invoke(this, observable, oldValue, newValue)
    }

}
