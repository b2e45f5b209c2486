/*
 * A login screen that checks the two fields, passes the credentials to UserManager and then waits
 * for SyncResponse events on EventBus to learn the outcome. A successful "PostMeTag" response
 * leads to an access check. When offline it opens MainActivity straight away; when online it asks
 * TableManager to refresh, and the later "GetFormTag" response opens MainActivity. The isLoading
 * flag is shared by every step: it is set when an attempt starts and cleared on failure, on cancel
 * or when leaving the screen. Registration on EventBus spans onCreate to onDestroy, so responses
 * can only be received during that window.
 */
package fr.obderia.sinimo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.kaopiz.kprogresshud.KProgressHUD
import com.vicpin.krealmextensions.deleteAll
import fr.obderia.nxhelpers.utils.isOnline
import fr.obderia.sinimo.managers.TableManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.VersionManager
import fr.obderia.sinimo.managers.data.ClientCreditModel
import fr.obderia.sinimo.managers.data.IntentNotifData
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.managers.data.UserModel
import fr.obderia.sinimo.utils.SinImoUtils
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LoginActivity : AppCompatActivity() {
    // properties
    private var progressHud: KProgressHUD? = null

    private var snackbar: Snackbar? = null

    /**
     * Blocks a second login while one is in flight. Both the button and the keyboard action check
     * it, so every failure or cancel path must reset it or input is ignored for good.
     */
    private var isLoading = false

    /**
     * Becomes true only after the user confirms an account switch, and is forwarded to
     * MainActivity.
     */
    private var clearCache = false

    // lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any login can start, because results arrive only as events and would
        // otherwise be lost.
        EventBus.getDefault().register(this)
        TableManager.initStaticTables()
        setContentView(R.layout.activity_login)
        loginBtn.setOnClickListener {
            if (!isLoading && checkFields()) {
                login(usernameEt.text.toString(), passwordEt.text.toString())
            }

        }

        passwordEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!isLoading && checkFields()) {
                    login(usernameEt.text.toString(), passwordEt.text.toString())
                }
            }
                // Returning false leaves the action unconsumed, so the system's default handling
                // of the Done key still runs.
                false
        }

        setVideoBackground()
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the screen becomes visible. With a stored session, the saved credentials
        // are replayed so the user is logged in without typing, unless a login is still running.
        if(UserManager.isLogged() && !isLoading) {
            usernameEt.setText(UserManager.getUsername())
            passwordEt.setText(UserManager.getPassword())
            login(usernameEt.text.toString(), passwordEt.text.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressHud?.dismiss()
        EventBus.getDefault().unregister(this)
    }

    // methods
    private fun login(username: String = "", password: String = "") {
        // Set before branching so that even the confirmation-dialog path blocks further attempts
        // until the user answers.
        isLoading = true
        val lastUsername = UserManager.getUsername()
        when {
            // For example, with "userA" stored and "userB" typed, the switch dialog is shown. With
            // "userA" typed, or nothing stored, the login goes ahead directly.
            !TextUtils.isEmpty(lastUsername) && lastUsername != username -> showUserChange()
            else -> {
                morphToProgress()
                UserManager.login(this, username, password)
            }
        }
    }

    private fun checkFields(): Boolean {
        var result = true
        // Both fields are checked without returning early, so each empty field shows its own error
        // at once.
        if (TextUtils.isEmpty(usernameEt.text)) {
            usernameEt.error = getString(R.string.error_1002)
            result = false
        }
        if (TextUtils.isEmpty(passwordEt.text)) {
            passwordEt.error = getString(R.string.error_1002)
            result = false
        }
        return result
    }

    private fun setVideoBackground() {
        backgroundVideoView?.setRawData(R.raw.login_background_video)
        backgroundVideoView?.prepareAsync { mp ->
            mp.isLooping = true
            mp.start()
        }
    }

    private fun morphToProgress(detailText: String = "") {
        // Immediate on the UI thread, so an answer posted at once (offline login) dismisses it.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            progressHud?.dismiss()
            progressHud = KProgressHUD(this@LoginActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.please_wait))
                .setDetailsLabel(detailText)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show()
        }
    }

    private fun morphToNormal() {
        runOnUiThread {
            progressHud?.dismiss()
        }
    }

    private fun showSnackBar(message: String) {
        runOnUiThread {
            // The previous message is dismissed first so that a new result replaces it instead of
            // queueing behind it.
            if (snackbar?.isShown == true) {
                snackbar?.dismiss()
            }
            snackbar = Snackbar.make(loginRoot, message, Snackbar.LENGTH_LONG)
            snackbar?.show()
        }
    }

    private fun showUserChange() {
        MaterialDialog(this).show {
            title(R.string.user_change)
            message(R.string.user_change_message)
            positiveButton(R.string.confirm) {
                clearCache = true
                lifecycleScope.launch(Dispatchers.Main) {
                    // The previous user's local records are deleted and the session is cleared on
                    // a background dispatcher before logging in with the typed credentials.
                    UserModel().deleteAll()
                    ClientCreditModel().deleteAll()
                    withContext(Dispatchers.Default) { UserManager.clear(this@LoginActivity) }
                    UserManager.login(
                        this@LoginActivity,
                        usernameEt.text.toString(),
                        passwordEt.text.toString()
                    )
                }
            }
            // Both ways out of the dialog re-enable input. Confirming does not do this, because
            // that path continues the login.
            negativeButton(R.string.cancel) { isLoading = false }
            onCancel { isLoading = false }
        }
    }

    private fun loadData() {
        lifecycleScope.launch(Dispatchers.Main) {
            isLoading = true
            morphToProgress()
            TableManager.update(this@LoginActivity)
        }
    }

    // event bus
    @Suppress("unused")
    @Subscribe
    fun onMessageEvent(event: SyncResponse) {
        checkResponse(event)
    }

    // checkingResponse
    private fun checkResponse(response: SyncResponse): Boolean {
        // Any unsuccessful response, whatever its tag, ends loading and shows the message mapped
        // from its code.
        if (!response.success) {
            isLoading = false
            morphToNormal()
            showSnackBar(SinImoUtils.getStringErrorByCode(this@LoginActivity, response.code))
            return false
        }
        // The tag tells which stage finished. "PostMeTag" means the credentials were accepted,
        // "GetFormTag" means the table refresh is done, and "GetTableDefinitionJob" is
        // deliberately ignored.
        when (response.tag) {
            "PostMeTag" -> {
                actionSuccessLogin()
            }
            "GetFormTag" -> {
                openHomeActivity()
            }
            "GetTableDefinitionJob" -> {

            }
        }
        return true
    }

    // after login accepted
    private fun actionSuccessLogin() {
        lifecycleScope.launch(Dispatchers.Main) {
            // checkAccessGranted is an extension brought into scope through SinImoUtils.
            val isGranted = with(SinImoUtils) { this@LoginActivity.checkAccessGranted() }
            if (!isGranted) {
                isLoading = false
                UserManager.logout(applicationContext)
                morphToNormal()
            }
            if (isGranted) {
                // Offline, the table refresh is skipped and the home screen opens with the data
                // already stored. Online, loadData runs and its result returns as a "GetFormTag"
                // event.
                if (!this@LoginActivity.isOnline()) {
                    isLoading = false
                    morphToNormal()
                    openHomeActivity()
                } else {
                    loadData()
                }
            }
        }
    }

    private fun openHomeActivity() {
        VersionManager.updateFiles(applicationContext)
        isLoading = false
        startActivity(
            MainActivity.newInstance(
                this@LoginActivity,
                clearCache,
                checkIntent(intent)
            )
        )
        // Finishing removes the login screen from the back stack.
        finish()
    }

    @Suppress("SameParameterValue")
    private fun checkIntent(intent: Intent): IntentNotifData? {
        val extras = intent.extras
        return if (extras != null) {
            val notifData = mutableMapOf<String, String?>()
            for (key in extras.keySet()) {
                notifData[key] = extras.getString(key)
            }
            var json: String? = null
            try {
                json = Gson().toJson(notifData)
            }
            catch (e: JsonParseException) {}
            IntentNotifData(notifData["pathname"], json)
        } else {
            null
        }
    }

    // companion
    companion object {
        /**
         * Builds an explicit intent that opens this screen from any context.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }
}
