// Views of layout activity_webview by id, as Kotlin Android Extensions' synthetic properties gave them.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import fr.obderia.sinimo.R

/**
 * Each read runs findViewById anew. Properties typed non-null fail on read when the current layout
 * lacks their id, so only the nullable ones can be read safely from any layout.
 */
val Activity.activityRoot: CoordinatorLayout get() = findViewById(R.id.activityRoot)
val Activity.mainWebview: WebView get() = findViewById(R.id.mainWebview)
/**
 * This and the next two give null when their id is absent, so callers must check them before use.
 */
val Activity.mainBackBtn: ImageButton? get() = findViewById(R.id.mainBackBtn)
val Activity.mainTitleTv: TextView? get() = findViewById(R.id.mainTitleTv)
val Activity.mainHelpBtn: ImageButton? get() = findViewById(R.id.mainHelpBtn)
val Activity.mainMenuBtn: ImageButton get() = findViewById(R.id.mainMenuBtn)
val Activity.bgWhite: View get() = findViewById(R.id.bgWhite)
val Activity.progressIv: ImageView get() = findViewById(R.id.progressIv)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.logScroll: ScrollView get() = findViewById(R.id.logScroll)
val Activity.webviewLog: TextView get() = findViewById(R.id.webviewLog)
