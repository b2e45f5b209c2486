/*
 * Same update chain as the locked variant, but with no locking at all. Observers are notified
 * while iterating the live list. The new value is stored only after every notification has been
 * published.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observable

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

open class UnSafeObservable<_Type : Any>(
    initialValue: _Type,
) : Observable<_Type> {
    protected var value: _Type = initialValue
        private set
    protected var observers: MutableList<Observer<_Type>> = mutableListOf()

    override fun value(): _Type = value

    override operator fun plusAssign(observer: Observer<_Type>) {
        this.observers.add(observer)
    }

    override operator fun minusAssign(observer: Observer<_Type>) {
        this.observers.remove(observer)
    }

    protected open fun update() {
        update(this.value)
    }

    protected open fun update(newValue: _Type) {
        update(this.value, newValue)
    }

    protected open fun update(oldValue: _Type, newValue: _Type) {
        if (!this.beforeUpdate(oldValue, newValue)) return
        // With the default inline publish, an observer reading value() here still gets the old
        // value.
        for (observer in this.observers) publish({ observer.onUpdate(this, oldValue, newValue) })
        // Assigned only after every observer was handed its notification, unlike the locked
        // variant.
        value = newValue
        this.afterUpdate(newValue)
    }

    protected open fun beforeUpdate(oldValue: _Type, newValue: _Type) = true

    protected open fun afterUpdate(newValue: _Type) {}

    protected open fun publish(action: () -> Unit) { action() }
}
