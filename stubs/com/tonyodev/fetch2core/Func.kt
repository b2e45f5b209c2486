// Stand-in for Fetch's core types (com.tonyodev.fetch2core): Fetch is not served. Only what the
// app names: the callback of enqueue and the block type that FetchListener.onStarted passes.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}

/** One part of a download; the stand-in downloads each file in one part and passes none. */
interface DownloadBlock
