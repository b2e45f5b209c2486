/*
 * Replaces each overridable step of the locked observable with an optional lambda given at
 * construction. When a lambda is null, the inherited behaviour is used instead. It also adds
 * callbacks around observer registration and removal.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observable.behavior

import fr.obderia.kotlin.lib.kobservation.impl.observable.SafeObservable
import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

open class DelegateObservable<_Type : Any>(
    initialValue: _Type,
    private val publisher: ((() -> Unit) -> Unit)? = null,
    private val beforeUpdate: ((Observable<_Type>, _Type, _Type) -> Boolean?)? = null,
    private val afterUpdate: ((Observable<_Type>, _Type) -> Unit)? = null,
    private val newObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
    private val oldObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
) : SafeObservable<_Type>(initialValue) {
    /**
     * A hook returning null falls back to true, so only an explicit false cancels; for example, a
     * hook of `{ _, o, n -> n > o }` rejects 5 after 7.
     */
    override fun beforeUpdate(oldValue: _Type, newValue: _Type) = this.beforeUpdate?.invoke(this, oldValue, newValue) ?: super.beforeUpdate(oldValue, newValue)
    /**
     * The hook returns Unit, which is never null, so the fallback runs only when no hook was
     * given.
     */
    override fun afterUpdate(newValue: _Type) = this.afterUpdate?.invoke(this, newValue) ?: super.afterUpdate(newValue)
    /**
     * With a publisher, notifications reach observers only when the publisher invokes the action
     * it receives; it may run it later or on another thread.
     */
    override fun publish(action: () -> Unit) { this.publisher?.invoke(action) ?: super.publish(action) }

    override operator fun plusAssign(observer: Observer<_Type>) {
        // Called before registration, so if this hook throws, the observer is never added.
        this.newObserver?.invoke(this, observer)
        super.plusAssign(observer)
    }

    override operator fun minusAssign(observer: Observer<_Type>) {
        super.minusAssign(observer)
        // Runs after removal, even when the observer was not registered.
        this.oldObserver?.invoke(this, observer)
    }
}
