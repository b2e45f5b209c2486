// Views of layout activity_login by id, as Kotlin Android Extensions' synthetic properties gave them.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.yqritc.scalablevideoview.ScalableVideoView
import fr.obderia.sinimo.R

val Activity.loginRoot: FrameLayout get() = findViewById(R.id.loginRoot)
val Activity.backgroundVideoView: ScalableVideoView? get() = findViewById(R.id.backgroundVideoView)
val Activity.usernameEt: EditText get() = findViewById(R.id.usernameEt)
val Activity.passwordEt: EditText get() = findViewById(R.id.passwordEt)
val Activity.loginBtn: Button get() = findViewById(R.id.loginBtn)
