/*
 * Makes the three protected update overloads public so outside code can push values. Each override
 * only calls the inherited version, so the hooks, the veto and the locked snapshot behave exactly
 * as before.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observable.behavior

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

open class PublicObservable<_Type : Any>(
    initialValue: _Type,
    publisher: ((() -> Unit) -> Unit)? = null,
    beforeUpdate: ((Observable<_Type>, _Type, _Type) -> Boolean?)? = null,
    afterUpdate: ((Observable<_Type>, _Type) -> Unit)? = null,
    newObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
    oldObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
) : DelegateObservable<_Type>(initialValue, publisher, beforeUpdate, afterUpdate, newObserver, oldObserver) {
    /**
     * Notifies with old and new both equal to the current value, still subject to beforeUpdate.
     */
    public override fun update() = super.update()
    public override fun update(newValue: _Type) = super.update(newValue)
    /**
     * The given oldValue reaches hooks and observers as passed, even if it differs from the stored
     * value.
     */
    public override fun update(oldValue: _Type, newValue: _Type) = super.update(oldValue, newValue)
}
