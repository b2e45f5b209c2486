package fr.obderia.kotlin.lib.kobservation.intf

/**
 * Contravariant, so an Observer<Super> can be added to an Observable<Sub>.
 */
interface Observer<in T: Any> {
    /**
     * On update event
     * @param observable Observable
     * @param oldValue Old value
     * @param newValue New value
     */
    fun onUpdate(observable : Observable<T>, oldValue : T?, newValue : T)
}
