// Views of layout activity_gallery by id, as Kotlin Android Extensions' synthetic properties gave them.
package kotlinx.android.synthetic.main.activity_gallery

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.obderia.sinimo.R

/**
 * Each getter calls findViewById on every read, with no caching. The view type comes from the
 * declared type, so reading one whose id is absent from the current layout fails instead of giving
 * null.
 */
val Activity.galleryRv: RecyclerView get() = findViewById(R.id.galleryRv)
val Activity.fab_save: FloatingActionButton get() = findViewById(R.id.fab_save)
val Activity.deleteBtn: TextView get() = findViewById(R.id.deleteBtn)
val Activity.pdfZoomRoot: FrameLayout get() = findViewById(R.id.pdfZoomRoot)
val Activity.pdfZoomIv: ImageView get() = findViewById(R.id.pdfZoomIv)
val Activity.closeBtn: ImageButton get() = findViewById(R.id.closeBtn)
