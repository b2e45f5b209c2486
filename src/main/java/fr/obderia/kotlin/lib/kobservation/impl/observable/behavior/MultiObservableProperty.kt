/*
 * Lets a Kotlin property be backed by an observable, ignoring the owner object and the property
 * metadata. Reading returns the stored value. Writing calls update with the current value as the
 * old one, so hooks, vetoes and observer notifications all apply.
 */
package fr.obderia.kotlin.lib.kobservation.impl.observable.behavior

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class MultiObservableProperty<_Type : Any>(
    initialValue: _Type,
    publisher: ((() -> Unit) -> Unit)? = null,
    beforeUpdate: ((Observable<_Type>, _Type, _Type) -> Boolean?)? = null,
    afterUpdate: ((Observable<_Type>, _Type) -> Unit)? = null,
    newObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
    oldObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
) : DelegateObservable<_Type>(initialValue, publisher, beforeUpdate, afterUpdate, newObserver, oldObserver), ReadWriteProperty<Any?, _Type> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): _Type = this.value
    /**
     * A vetoed write leaves the property's value unchanged.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: _Type) = update(value)
}
