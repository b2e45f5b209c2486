/*
 * Holds one current value and a list of observers, and takes a lock on that list for every add,
 * remove and snapshot. The update overloads funnel into the two-argument form. That form asks
 * beforeUpdate for a veto, copies the observer list, stores the new value, hands one notification
 * per observer to publish, and then calls afterUpdate. Subclasses change behaviour only through
 * those three protected hooks.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observable

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

open class SafeObservable<_Type : Any>(
    initialValue: _Type,
) : Observable<_Type> {
    protected var value: _Type = initialValue
        private set
    protected var observers: MutableList<Observer<_Type>> = mutableListOf()

    override fun value(): _Type = value

    override operator fun plusAssign(observer: Observer<_Type>) {
        synchronized(this.observers) {
            this.observers.add(observer)
        }
    }

    override operator fun minusAssign(observer: Observer<_Type>) {
        synchronized(this.observers) {
            this.observers.remove(observer)
        }
    }

    /**
     * Notifies with old and new both equal to the current value.
     */
    protected open fun update() {
        update(this.value)
    }

    protected open fun update(newValue: _Type) {
        update(this.value, newValue)
    }

    protected open fun update(oldValue: _Type, newValue: _Type) {
        // On a veto the value stays unchanged, no observer is notified and afterUpdate is skipped.
        if (!this.beforeUpdate(oldValue, newValue)) return
        // Observers are notified from a snapshot taken under the lock
        val observers = synchronized(this.observers) { this.observers.toList() }
        // The value is stored before any notification, so an observer run inline that reads
        // value() already sees newValue.
        value = newValue
        for (observer in observers) publish({ observer.onUpdate(this, oldValue, newValue) })
        this.afterUpdate(newValue)
    }

    protected open fun beforeUpdate(oldValue: _Type, newValue: _Type) = true

    protected open fun afterUpdate(newValue: _Type) {}

    /**
     * Runs the notification at once; overrides may defer it or run it elsewhere.
     */
    protected open fun publish(action: () -> Unit) { action() }
}
