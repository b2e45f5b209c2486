// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): CameraX needs a device
// camera. This one is an image file named by the system property sinimo.camera.image: while a
// bound lifecycle is started, its use cases get that image as a frame about five times a second
// (no property or no readable image: no frames).
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArraySet<UseCase>()
    private val started = CopyOnWriteArraySet<UseCase>()
    private var source: Pair<String, Bitmap?>? = null

    private val feed by lazy {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "camera").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ frame()?.let { f -> started.forEach { it.onFrame(f) } } }, 0, 200, TimeUnit.MILLISECONDS)
    }

    private fun frame(): Bitmap? {
        val path = System.getProperty(IMAGE_PROPERTY) ?: return null
        if (started.isEmpty()) return null
        if (source?.first != path) source = path to BitmapFactory.decodeFile(path)
        return source?.second
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        bound.addAll(useCases)
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            val mine = useCases.filter { it in bound }
            when (event) {
                Lifecycle.Event.ON_START -> started.addAll(mine)
                Lifecycle.Event.ON_STOP -> started.removeAll(mine.toSet())
                Lifecycle.Event.ON_DESTROY -> bound.removeAll(mine.toSet())
                else -> {}
            }
        })
        feed
        return Camera()
    }

    fun unbindAll() {
        bound.clear()
        started.clear()
    }

    companion object {
        const val IMAGE_PROPERTY = "sinimo.camera.image"
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
