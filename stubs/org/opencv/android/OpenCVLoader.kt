// Stand-in for OpenCV's Android glue (org.opencv.android): the Android SDK's loader and Bitmap
// helpers need Android's native OpenCV. Here the loader loads the desktop library bundled in
// org.openpnp:opencv (Linux x86_64 and ARMv8), whose org.opencv.core/imgproc/... the app uses.
package org.opencv.android

import android.content.Context
import android.util.Log
import nu.pattern.OpenCV

interface LoaderCallbackInterface {
    fun onManagerConnected(status: Int)

    companion object {
        const val SUCCESS = 0
        const val INIT_FAILED = 0xff
    }
}

abstract class BaseLoaderCallback(protected val mAppContext: Context) : LoaderCallbackInterface {
    /** Any status but success is a failed start of OpenCV; it is logged. */
    override fun onManagerConnected(status: Int) {
        if (status != LoaderCallbackInterface.SUCCESS) Log.e("OpenCVLoader", "OpenCV not loaded, status $status")
    }
}

object OpenCVLoader {
    const val OPENCV_VERSION_3_4_0 = "3.4.0"

    private val loaded: Boolean by lazy {
        try {
            OpenCV.loadLocally()
            true
        } catch (e: Throwable) {
            Log.e("OpenCVLoader", "Cannot load the OpenCV library", e)
            false
        }
    }

    /** Loads the bundled library once; true when it is loaded. */
    @JvmStatic
    fun initDebug(): Boolean = loaded

    /** There is no OpenCV Manager to ask: the bundled library is loaded and the result reported. */
    @JvmStatic
    fun initAsync(version: String, appContext: Context, callback: LoaderCallbackInterface): Boolean {
        callback.onManagerConnected(if (loaded) LoaderCallbackInterface.SUCCESS else LoaderCallbackInterface.INIT_FAILED)
        return loaded
    }
}
