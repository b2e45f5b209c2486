package fr.obderia.sinimo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import fr.obderia.sinimo.fragments.PdfFragment
import fr.obderia.sinimo.fragments.SimpleSignFragment
import fr.obderia.sinimo.managers.PdfManager

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray

/**
 * Activity use to open and display Pdf fragment
 */
class PdfActivity : AppCompatActivity() {
    private var snackbar: Snackbar? = null

    companion object {
        private const val TAG = "PdfActivity"
        private const val BACK_STACK_ROOT_TAG = "root_fragment"

        fun newIntent(context: Context): Intent {
            return Intent(context, PdfActivity::class.java)
        }

        private const val REQUEST_CODE_SINGATURE_SIMPLE = 167
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        setToolbar()
        // After a configuration change the fragment manager restores the screens itself.
        if (savedInstanceState == null) addRootFragment()
        findViewById<ImageButton>(R.id.pdfBackBtn)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.pdfInfoBtn)?.setOnClickListener {
        }
    }

    private fun setToolbar() {
        // The info button is shown only for signed documents.
        findViewById<ImageButton>(R.id.pdfInfoBtn)?.visibility =
            if (isSignedFromExtra) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.pdfTitleTv)?.text = pdfTitleFromExtra
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop. A Bitmap posted while the activity
        // is stopped is not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // ==============================================
    // PARSE PDF INTENT
    // ==============================================

    private val pdfTitleFromExtra: String
        get() = PdfManager.intentData?.title ?: ""

    /**
     * These getters read PdfManager.intentData rather than the Intent extras; each one falls back
     * to an empty string or false when intentData or its field is null.
     */
    private val pdfUriFromExtra: String
        get() = PdfManager.intentData?.path ?: ""

    private val isSignedFromExtra: Boolean
        get() = PdfManager.intentData?.isSigned ?: false

    private val pdfActionsFromExtra: String
        get() = PdfManager.intentData?.actions ?: ""

    private val pdfUuidFromExtra: String
        get() {
            var uuidFile = PdfManager.intentData?.id
            if (TextUtils.isEmpty(uuidFile)) {
                uuidFile = File(pdfUriFromExtra).name
            }
            // An empty or null id falls back to the file name of the path, so the !! only depends
            // on that fallback.
            return uuidFile!!
        }

    private val channelFromExtra: String
        get() {
            var channel = PdfManager.intentData?.channel
            // A null or empty channel defaults to "files:scan".
            if (TextUtils.isEmpty(channel)) channel = "files:scan"
            return channel!!
        }

    // ==============================================
    // MANAGE FRAGMENT
    // ==============================================

    /**
     * Get signatories from actions json String.
     * this method return and empty array of signatories if there is not Simple Signature action
     * It is useful to check if we need to create a [SimpleSignFragment]
     * @return String array
     */
    private fun getSignatoriesSimpleSign(): Array<String> {
        // The actions string must be a JSON array of objects that each have an "action" key, or a
        // JSONException is thrown. Only the first "simpleSign" entry is used. An empty string or
        // no matching entry gives an empty array.
        val json = pdfActionsFromExtra
        var signatories = arrayOf<String>()
        if (!TextUtils.isEmpty(json)) {
            val actions = JSONArray(json)
            for (i in 0 until actions.length()) {
                val entryJson = actions.getJSONObject(i)
                if (entryJson.getString("action") == "simpleSign") {
                    val signatoriesJsonArray = entryJson.getJSONArray("signatories")
                    signatories = Array(signatoriesJsonArray.length()) {
                        signatoriesJsonArray.getString(
                            it
                        )
                    }
                    return signatories
                }
            }
        }
        return signatories
    }

    /**
     * Use to replace Pdf fragment by [SimpleSignFragment] when a user confirm simple signature,
     * only if there is a simple signature action with signatories
     * @param channel
     */
    fun changeFragment(channel: String) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        val signatories = getSignatoriesSimpleSign()
        // The signature fragment is pushed only from the PdfFragment and only when signatories
        // exist; otherwise the back stack unwinds to the root PdfFragment.
        if (currentFragment is PdfFragment && signatories.isNotEmpty()) {
            addFragmentOnTop(SimpleSignFragment.newFragment(signatories, channel))
        } else {
            // Flag 0 pops the entries above BACK_STACK_ROOT_TAG and keeps that entry itself, so
            // the PdfFragment stays shown.
            supportFragmentManager.popBackStack(BACK_STACK_ROOT_TAG, 0)
        }
    }

    /**
     * Post data of signatories to the previous activity
     * @param extra
     */
    fun postSignatories(extra: Parcelable) {
        // The result carries the signatories under "signatories"; postAdvancedSign and
        // postSendMessage use "channel" instead.
        setResult(Activity.RESULT_OK, Intent().putExtra("signatories", extra))
        finish()
    }

    /**
     * Post data of the advanced signature to the previous activity
     * @param extra
     */
    fun postAdvancedSign(extra: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("channel", extra))
        finish()
    }

    /**
     * Post send message type in result code
     * @param extra
     */
    fun postSendMessage(extra: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("channel", extra))
        finish()
    }

    /**
     * Add pdf fragment (Root fragment) to activity
     */
    private fun addRootFragment() {
        // The root is added to the back stack under BACK_STACK_ROOT_TAG so that
        // popBackStack(BACK_STACK_ROOT_TAG, 0) can return to it.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                PdfFragment.newFragment(
                    pdfUriFromExtra,
                    pdfActionsFromExtra,
                    pdfUuidFromExtra,
                    channelFromExtra,
                    pdfTitleFromExtra
                )
            )
            .addToBackStack(BACK_STACK_ROOT_TAG)
            .commit()
    }

    private fun addFragmentOnTop(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    // ==============================================
    // MANAGE BACK PRESS
    // ==============================================

    override fun onBackPressed() {
        // Any fragment other than the PdfFragment unwinds to the root. On the root, the activity
        // finishes instead of popping, which would leave the container empty.
        when (supportFragmentManager.findFragmentById(R.id.container) as? PdfFragment) {
            null -> supportFragmentManager.popBackStack(BACK_STACK_ROOT_TAG, 0)
            else -> finish()
        }
    }

    // ==============================================
    // MANAGE EVENTBUS
    // ==============================================

    /**
     * Post bitmap to [SimpleSignFragment.postImageProcessing]
     * @param bitmap
     */
    @Subscribe
    fun postImageProcessing(bitmap: Bitmap) {
        (supportFragmentManager.findFragmentById(R.id.container) as? SimpleSignFragment)
            ?.postImageProcessing(bitmap)
    }

    // ==============================================
    // MANAGE UI
    // ==============================================

    /**
     * Show a short snackbar message
     * @param message
     */
    fun showSnackBarMessage(message: String) {
        // The previous snackbar is dismissed first, so messages replace each other instead of
        // queuing.
        if (this.snackbar != null) snackbar!!.dismiss()
        val snackbar = Snackbar.make(findViewById<FrameLayout>(R.id.container), message, Snackbar.LENGTH_SHORT)
        this.snackbar = snackbar
        snackbar.show()
    }

    /**
     * Show simple dialog with validate and cancel buttons
     * @param message
     * @param action
     */
    private fun showSimpleDialog(message: Int, action: PdfFragment.ActionInterface? = null) {
        showSimpleDialog(getString(message), action)
    }

    /**
     * Show simple dialog with validate and cancel buttons
     * @param message
     * @param action
     */
    fun showSimpleDialog(message: String, action: PdfFragment.ActionInterface? = null) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.validate) { dialog, _ ->
                dialog.dismiss()
                // The action runs only on the validate button, after the dialog is dismissed.
                if (action != null) {
                    action.execute()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }
}
