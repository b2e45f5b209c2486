package fr.obderia.sinimo.scan

/**
 * Keeps track of the threads that decode bitmaps for a screen, so that a screen leaving the
 * foreground can stop them.
 */
class BitmapManager private constructor() {

    /** The decoding threads of one screen. */
    class ThreadSet : HashSet<Thread>()

    /** Interrupts every thread of the set that is still running, which ends its decode. */
    fun cancelThreadDecoding(threads: ThreadSet) = synchronized(threads) {
        threads.filter { it.isAlive }.forEach { it.interrupt() }
    }

    companion object {
        private val sManager = BitmapManager()

        fun instance(): BitmapManager = sManager
    }
}
