/*
 * Adapts a lambda to Observer that gets only this observer and the new value; the source and old
 * value are dropped.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observer

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

class ObserverConsumer<T: Any>( val observerConsumer: (Observer<T>, T) -> Unit) : Observer<T> {

    override fun onUpdate(observable: Observable<T>, oldValue: T?, newValue: T) {
        observerConsumer.invoke(this, newValue)
    }

}
