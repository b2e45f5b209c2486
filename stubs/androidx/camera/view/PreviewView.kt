// Stand-in for CameraX's PreviewView (androidx.camera.view): CameraX needs a device camera. A plain
// view whose surface provider shows the stand-in camera's frame as its background.
package androidx.camera.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val surfaceProvider = Preview.SurfaceProvider { frame ->
        post { if ((background as? BitmapDrawable)?.bitmap !== frame) background = BitmapDrawable(resources, frame) }
    }
}
