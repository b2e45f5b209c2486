package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RequestState(): RealmObject() {
    /**
     * Primary key: each request string identifies at most one row.
     */
    @PrimaryKey
    var request: String = ""
    var table: String = ""
    var data: String? = null
    var method: String = ""
    var success: Boolean = false
    var error: String = ""
    var timestamp: Long = 0
    var statusCode: Int = -1
    // IMPORTANT: _state is only meant to be read/written from/to the database.
    // Use of this field outside of this class may lead to unexpected behavior.
    // To obtain the state value outside of the class, use RequestState.state.
    @Suppress("PropertyName")
    var _state: String = State.TRYING.toString()

    /**
     * Backed by the stored name; valueOf throws IllegalArgumentException if _state holds anything
     * but an enum constant name.
     */
    var state: State
        get() = State.valueOf(_state)
        set(value) {_state = value.toString()}

    override fun toString(): String {
        return "RequestState(request='$request', table='$table', data=$data, method='$method', success=$success, error='$error', timestamp=$timestamp, statusCode=$statusCode, _state='$_state')"
    }

    enum class State {
        TRYING, DONE, CANCELED
    }
}
