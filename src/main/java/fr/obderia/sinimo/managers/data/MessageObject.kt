/*
 * Generic result wrapper holding a success flag, false by default, and optional data.
 */
package fr.obderia.sinimo.managers.data

class MessageObject<T>(var success: Boolean = false, var data: T? = null){
    override fun toString(): String {
        return "MessageObject(success=$success, data=$data)"
    }
}
