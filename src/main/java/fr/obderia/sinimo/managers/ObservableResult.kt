/*
 * Mutable result holder: success flag, error code (default -1), payload.
 */
package fr.obderia.sinimo.managers

class ObservableResult(
    var success : Boolean = true,
    var error : Int = -1,
    var data : Any? = null
)
