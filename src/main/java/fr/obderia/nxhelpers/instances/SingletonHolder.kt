/*
 * Builds one T on the first getInstance call using double-checked locking; later calls return that
 * same instance and ignore their argument.
 */
package fr.obderia.nxhelpers.instances

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null
    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Releases the creator so anything it captured can be garbage collected.
                creator = null
                created
            }
        }
    }
}
