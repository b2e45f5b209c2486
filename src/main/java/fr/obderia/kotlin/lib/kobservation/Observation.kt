/*
 * Turns lambdas into observers and builds observables whose behaviour is set by optional hooks.
 * The three observer overloads differ only in the lambda's parameter count, so Kotlin picks the
 * wrapper class from the lambda's arity; only the two widest forms receive the previous value,
 * typed as nullable. Both builders take the same hooks and pass them on unchanged, and every hook
 * defaults to null, which keeps the base behaviour: every update goes through and observers are
 * notified inline.
 */
package fr.obderia.kotlin.lib.kobservation

import fr.obderia.kotlin.lib.kobservation.impl.observable.behavior.MultiObservableProperty
import fr.obderia.kotlin.lib.kobservation.impl.observable.behavior.PublicObservable
import fr.obderia.kotlin.lib.kobservation.impl.observer.ObserverBiConsumer
import fr.obderia.kotlin.lib.kobservation.impl.observer.ObserverConsumer
import fr.obderia.kotlin.lib.kobservation.impl.observer.ObserverTriConsumer
import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer

fun <_Type : Any> observer(observer: (Observer<_Type>, _Type) -> Unit) : Observer<_Type> = ObserverConsumer(observer)
fun <_Type : Any> observer(observer: (Observer<_Type>, _Type?, _Type) -> Unit) : Observer<_Type> = ObserverBiConsumer(observer)
fun <_Type : Any> observer(observer: (Observer<_Type>, Observable<_Type>, _Type?, _Type) -> Unit) : Observer<_Type> = ObserverTriConsumer(observer)

/**
 * The returned observable exposes update publicly. A beforeUpdate hook returning false cancels the
 * change, while returning true or null lets it proceed.
 */
fun <_Type : Any> observable(
    initialValue: _Type,
    publisher: ((() -> Unit) -> Unit)? = null,
    beforeUpdate: ((Observable<_Type>, _Type, _Type) -> Boolean?)? = null,
    afterUpdate: ((Observable<_Type>, _Type) -> Unit)? = null,
    newObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
    oldObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
) : PublicObservable<_Type> = PublicObservable(initialValue, publisher, beforeUpdate, afterUpdate, newObserver, oldObserver)

/**
 * Meant for `var x by observableProperty(...)`: each assignment runs update with the property's
 * current value as the old value, so the hooks and observers fire on every write.
 */
fun <_Type : Any> observableProperty(
    initialValue: _Type,
    publisher: ((() -> Unit) -> Unit)? = null,
    beforeUpdate: ((Observable<_Type>, _Type, _Type) -> Boolean?)? = null,
    afterUpdate: ((Observable<_Type>, _Type) -> Unit)? = null,
    newObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
    oldObserver: ((Observable<_Type>, Observer<_Type>) -> Unit)? = null,
) : MultiObservableProperty<_Type> = MultiObservableProperty(initialValue, publisher, beforeUpdate, afterUpdate, newObserver, oldObserver)
