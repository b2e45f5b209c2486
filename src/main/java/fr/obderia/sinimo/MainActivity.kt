/*
 * Hosts a web application served from the device's own loopback address in a WebView, and connects
 * it to native features. The activity sends data to the page by calling DeviceToWebview and
 * Channels with a channel key and a message string. The page reaches native code through five
 * JavaScript interface objects and through EventBus events that the @Subscribe methods here
 * receive. The webViewReady flag, set by webViewNotify, gates most pushes: notification payloads
 * wait in postMessages until the page reports ready, and user, client and credit records are read
 * with queryFirst and sent at that moment. Scan and photo requests become a Command, which runs at
 * once if storage permission is held, or later when the permission observer reports a grant.
 */
package fr.obderia.sinimo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.vicpin.krealmextensions.count
import com.vicpin.krealmextensions.queryFirst

import fr.obderia.kotlin.lib.kobservation.intf.Observable
import fr.obderia.kotlin.lib.kobservation.intf.Observer
import fr.obderia.nxhelpers.utils.isOnline
import fr.obderia.nxpermissions.PermissionResult
import fr.obderia.nxpermissions.PermissionUtils
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiAppClient
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.broadcast.ConnectionStateMonitor
import fr.obderia.sinimo.interfaces.DeviceToWebview
import fr.obderia.sinimo.interfaces.JsActions
import fr.obderia.sinimo.interfaces.JsAlertInterface
import fr.obderia.sinimo.interfaces.JsFilesInterface
import fr.obderia.sinimo.interfaces.JsStatusInterface
import fr.obderia.sinimo.interfaces.JsUiInterface
import fr.obderia.sinimo.interfaces.ProcedurePlugins
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.FileManager
import fr.obderia.sinimo.managers.ReviewManagement
import fr.obderia.sinimo.managers.ScanManager
import fr.obderia.sinimo.managers.SinImoManager
import fr.obderia.sinimo.managers.SyncManager
import fr.obderia.sinimo.managers.TableManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.ClientCreditModel
import fr.obderia.sinimo.managers.data.ClientModel
import fr.obderia.sinimo.managers.data.CodeErrorItem
import fr.obderia.sinimo.managers.data.EnsureFileSync
import fr.obderia.sinimo.managers.data.ErrorData
import fr.obderia.sinimo.managers.data.IntentNotifData
import fr.obderia.sinimo.managers.data.IntentResponse
import fr.obderia.sinimo.managers.data.MenuButtonDescription
import fr.obderia.sinimo.managers.data.SignatoriesResponse
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.managers.data.SyncStatus
import fr.obderia.sinimo.managers.data.UiConfig
import fr.obderia.sinimo.managers.data.UserModel
import fr.obderia.sinimo.managers.data.WebCacheFile
import fr.obderia.sinimo.managers.data.WebSimplefiedCacheFile
import fr.obderia.sinimo.managers.data.toApiAppClient
import fr.obderia.sinimo.managers.data.toUserWebModel
import fr.obderia.sinimo.notifications.getPathNameChannel
import fr.obderia.sinimo.utils.Channels
import fr.obderia.sinimo.utils.NotificationPermHelper
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils
import fr.obderia.sinimo.utils.StorageHelper

import kotlinx.android.synthetic.main.activity_webview.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class MainActivity : AppCompatActivity() {

    companion object {

        private const val EXTRA_CLEAR_CACHE = "extra_clear_cache"
        const val EXTRA_INTENT_NOTIF_DATA = "extra_notif_data"
        const val REQUEST_CODE_PDF = 1238

        /**
         * Builds the launch Intent: clearCache is read back through extraClearCache to tell the
         * page the user changed, and notifData is read by checkNotif. Because the defaulted
         * clearCache comes before the required notifData, a caller that omits clearCache must pass
         * notifData by name.
         */
        fun newInstance(context: Context, clearCache: Boolean = false,
                        notifData: IntentNotifData?): Intent {
            return Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_CLEAR_CACHE, clearCache)
                            .putExtra(EXTRA_INTENT_NOTIF_DATA, notifData)
        }
    }

    /**
     * Chooses between the two URLs in url; as declared it is false, so the loopback page is
     * loaded.
     */
    private var isTest = false
    /**
     * When true, logScroll is shown and every page console message is copied into webviewLog.
     */
    private var isTestingWebview = false

    private var popupMenu: PopupMenu? = null
    private var snackbar: Snackbar? = null

    /**
     * The query parameters tell the served page that it runs embedded and on Android.
     */
    private val localHost = "http://127.0.0.1:8080/?embeddedWebview=true&platform=android"
    private val testUrl = "http://192.168.1.125:3000/?embeddedWebview=true&platform=android"
    private val networkMonitor by lazy { ConnectionStateMonitor() }

    /**
     * Also used by webViewClient, which shows or hides the loading overlay only for this exact
     * string.
     */
    private val url: String
        get() = if(isTest) testUrl else localHost

    private var webViewReady = false
    /**
     * Read from getIntent each time, and onNewIntent never calls setIntent, so this always
     * reflects the intent that first created the activity.
     */
    private val extraClearCache: Boolean
        get() = intent.getBooleanExtra(EXTRA_CLEAR_CACHE, false)

    private val storageHelper by lazy {StorageHelper(this)}
    /**
     * Each interface captures mainWebview when first accessed; that happens in setInterfaces,
     * after setContentView has inflated the view.
     */
    private val jsAlertInterface by lazy {JsAlertInterface(this, mainWebview)}
    private val jsFilesInterface by lazy {JsFilesInterface(this, mainWebview)}
    private val jsUiInterface by lazy {JsUiInterface(this, mainWebview)}
    private val jsStatusInterface by lazy {JsStatusInterface(this, mainWebview)}
    private val jsProcedureInterface by lazy {ProcedurePlugins(this, mainWebview)}

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the result API requires. A missing or blank "code" extra is ignored with no feedback.
     * Otherwise the OTP check runs on Dispatchers.Default, and the result is handed to
     * handleOtpResult on the main thread. When no AppClientModel with an id is stored, otpResponse
     * is null and that null is still passed on.
     */
    val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val result = it.data?.getStringExtra("code")
        if (!result.isNullOrBlank()){
            progressBar?.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.Default){
                val otpResponse = AppClientModel().queryFirst()?.id?.let { appClientId ->
                    RestManager.checkOTPCode(UserManager.getJWT(), result, appClientId)
                }
                withContext(Dispatchers.Main){
                    progressBar?.visibility = View.GONE
                    with(ProcedurePlugins) { otpResponse.handleOtpResult(this@MainActivity) }
                }
            }
        }
    }

    /**
     * Set by jsAction and kept after it runs, so a later permission grant runs the most recent
     * command again.
     */
    var command: Command? = null

    /**
     * Notification payloads that wait here until webViewReady is true; sendPostMessages empties
     * the list.
     */
    private val postMessages = mutableListOf<IntentNotifData>()
    /**
     * Maps popup item ids to their descriptions and is rebuilt by setUi: id 0 is always Settings,
     * and page entries start at 1.
     */
    private val menuMap = mutableMapOf<Int, MenuButtonDescription>()

    private val webViewClient = object : WebViewClient() {
        // Fires for every resource the page loads, but only a request for the main URL itself
        // shows the white overlay and the progress views.
        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
            if(url == this@MainActivity.url) {
                bgWhite.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                progressIv.visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if(url == this@MainActivity.url) {
                bgWhite.visibility = View.GONE
                progressBar.visibility = View.GONE
                progressIv.visibility = View.GONE
            }
        }
    }

    /**
     * Collects every console message for the life of the activity, with a blank line between
     * entries; the whole text is redisplayed after each append.
     */
    private val messagesBuilder = StringBuilder()
    private val webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (isTestingWebview) {
                if (messagesBuilder.isNotEmpty()) {
                    messagesBuilder.append("\n\n")
                }
                // A null consoleMessage is written as the text "null" for both the line and the
                // message.
                messagesBuilder.append("line : ${consoleMessage?.lineNumber()}\n").append(consoleMessage?.message())
                webviewLog.text = messagesBuilder.toString()
            }
            // Returning the default result keeps the WebView's normal console handling in addition
            // to the on-screen copy.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    /**
     * Reacts only to grants; a denial leaves command pending. The observer is attached only
     * between onStart and onStop, so results that arrive while the activity is stopped do not run
     * the command.
     */
    private val storagePermissionsObserver = object : Observer<PermissionResult> {
        override fun onUpdate(observable: Observable<PermissionResult>, oldValue: PermissionResult?, newValue: PermissionResult) {
            if (newValue.type == PermissionUtils.LType.PERMISSION_GRANTED) {
                command?.execute()
            }
        }
    }

    /**
     * The steps run in this order for reasons: the layout comes first because the synthetic view
     * references need it; the WebView clients and JavaScript interfaces are installed before
     * load(), so the first page load already sees the interface objects; and the EventBus
     * registration comes before any code that could post events to this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        NotificationPermHelper(this).checkPermission()

        EventBus.getDefault().register(this)
        registerNetworkBroadcastReceiver()
        // The console log panel is shown only in webview test mode.
        logScroll.visibility = if(isTestingWebview) View.VISIBLE else View.GONE

        setPeriodicJobs()
        setWebView()
        setInterfaces()
        load()
        UserManager.callUser(applicationContext)

        // Restarts any uploads still stored locally, such as ones from an earlier session.
        if(UploadData().count() > 0)
            CacheFileManager.uploadFiles(this)

        mainBackBtn?.setOnClickListener { onBackPressed() }
        // Anchored to the menu button; setUi fills in its items later.
        popupMenu = PopupMenu(this, mainMenuBtn)
        mainMenuBtn?.setOnClickListener { popupMenu?.show() }
        mainHelpBtn?.setOnClickListener { openHelpLink() }
        // Queues the notification payload of the launching intent; it is delivered once the page
        // reports ready.
        checkNotif(intent)

        // launchWhenStarted pauses while the activity is not started, so the review request
        // happens at least five seconds after creation, and only while the activity is visible.
        lifecycleScope.launchWhenStarted {
            delay(5000)
            ReviewManagement(this@MainActivity).requestReviewIfNeeded()
        }
    }

    /**
     * Mirrors the registrations made in onCreate, so EventBus events keep arriving while the
     * activity is only stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkBroadcastReceiver()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()

        // Paired with removeObserver in onStop.
        storageHelper.addObserver(storagePermissionsObserver)
        // The JWT check and the table refresh run on every start, not just the first one.
        UserManager.checkJwt()
        TableManager.update(this)
    }

    override fun onStop() {
        super.onStop()
        storageHelper.removeObserver(storagePermissionsObserver)
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, whether or not the page has reported ready.
        DeviceToWebview.postMessage(this, mainWebview, "event:resume", "{}")
    }

    private fun registerNetworkBroadcastReceiver() {
        networkMonitor.enable(this)
    }

    private fun unregisterNetworkBroadcastReceiver() {
        networkMonitor.disable(this)
    }

    /**
     * A notification tapped while this activity already exists arrives here, and its payload joins
     * the same queue.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let { checkNotif(it) }
    }

    /**
     * Hands the support page to whatever app handles ACTION_VIEW for that address.
     */
    private fun openHelpLink() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://support.example/portal/home")
        }
        startActivity(intent)
    }

    private fun checkNotif(intent: Intent) {
        // Intents without this extra give null and do nothing.
        val notifData = intent.getParcelableExtra<IntentNotifData>(EXTRA_INTENT_NOTIF_DATA)

        notifData?.let {
            postMessages.add(it)
            sendPostMessages()
        }
    }

    /**
     * If the page is not ready, nothing is sent and the queue is kept. Otherwise the channel for
     * each item is chosen as follows: a non-empty pathName is mapped by getPathNameChannel; if it
     * is empty but content is present, "event:contentAvailable" is used; if both are empty, no
     * channel exists and the item is sent nowhere. For example, an item with an empty pathName and
     * non-empty content is posted on "event:contentAvailable". The queue is cleared after the
     * loop, so items without a channel are dropped.
     */
    private fun sendPostMessages() {
        if (webViewReady) {
            postMessages.forEach {
                val content = it.content

                val channel = if (!it.pathName.isNullOrEmpty()) {
                    it.pathName.getPathNameChannel()
                } else if (!content.isNullOrEmpty()) {
                    "event:contentAvailable"
                } else null

                if (!channel.isNullOrEmpty()) DeviceToWebview.postMessage(this, mainWebview, channel, content)
            }

            postMessages.clear()
        }
    }

    private fun setWebView() {
        mainWebview.webViewClient = webViewClient
        mainWebview.webChromeClient = webChromeClient

        // Debug webPage
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        mainWebview.settings.apply {
            // With no HTTP cache, every load asks the server for fresh files.
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            pluginState = WebSettings.PluginState.ON_DEMAND
            builtInZoomControls = false
            displayZoomControls = false
            // Pages loaded from file URLs cannot read other files or other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
        mainWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    private fun setInterfaces() {
        // These names are the global JavaScript objects the page calls.
        mainWebview.addJavascriptInterface(jsAlertInterface, "nxDeviceAlert")
        mainWebview.addJavascriptInterface(jsFilesInterface, "nxDeviceFiles")
        mainWebview.addJavascriptInterface(jsUiInterface, "nxDeviceUi")
        mainWebview.addJavascriptInterface(jsStatusInterface, "nxDeviceStatus")
        mainWebview.addJavascriptInterface(jsProcedureInterface, "nxDeviceProcedure")
    }

    /**
     * Used at startup, by the RELOAD menu action and by the build update snackbar; the tables are
     * refreshed before the page loads.
     */
    private fun load() {
        TableManager.update(this)
        mainWebview.loadUrl(url)
    }

    private fun setPeriodicJobs() {
        TableManager.updateWork()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // For an OK PDF result, the "signatories" extra takes priority over "channel"; if data is
        // null or has neither extra, nothing is sent. Every other result, including a PDF request
        // that was not OK, goes to a new SinImoManager created for that call.
        if (requestCode == REQUEST_CODE_PDF && resultCode == Activity.RESULT_OK) {
            when {
                data != null && data.hasExtra("signatories") -> {
                    data.getParcelableExtra<SignatoriesResponse?>("signatories")?.let {
                        sendSignatories(it)
                    }
                }
                data != null && data.hasExtra("channel") -> {
                    data.getStringExtra("channel")?.let {
                        Channels.postMessageToWebView(this, mainWebview, it, "{}")
                    }
                }
            }
        } else {
            val sinImoManager = SinImoManager(this, contentResolver, mainWebview)
            sinImoManager.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * encapsulation of MaterialDialog initialisation and display
     */
    private fun showLogoutDialog() {
        // Only the positive button leads to logout; cancel just closes the dialog.
        MaterialDialog(this)
            .title(R.string.logout_confirm)
            .message(R.string.logout_warning)
            .negativeButton(R.string.cancel)
            .positiveButton(R.string.ok) { logout() }
            .show()
    }

    /**
     * finish() removes this activity, so pressing back on the login screen does not return to it.
     */
    internal fun logout() {
        UserManager.logout(applicationContext)
        startActivity(LoginActivity.createIntent(this))
        finish()
    }

    /**
     * While canGoBack is true, the back key is passed to the page as ACTION_GO_BACK, and the page
     * does its own navigation. The activity closes only after the page has sent a UiConfig with
     * backVisibility false.
     */
    override fun onBackPressed() {
        if (canGoBack) {
            Channels.postMessageToWebView(this, mainWebview, Channels.CHANNELS.ACTION_GO_BACK.key, "{}")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Starts true, so before the page sends any UiConfig, the back key goes to the page.
     */
    private var canGoBack = true

    /**
     * The work is posted to the UI thread because it changes views and the popup menu. The menu is
     * rebuilt from scratch each time, so entries never pile up across calls.
     */
    fun setUi(uiConfig: UiConfig) {
        runOnUiThread {
            canGoBack = uiConfig.backVisibility
            mainTitleTv?.text = uiConfig.title
            mainTitleTv?.visibility = if (uiConfig.backVisibility) View.VISIBLE else View.GONE
            mainBackBtn?.visibility = if (uiConfig.backVisibility) View.VISIBLE else View.GONE
            // The menu button is hidden when the page sends no entries, even though a Settings
            // item is always added below.
            mainMenuBtn?.visibility = if (uiConfig.menu.isNullOrEmpty()) View.GONE else View.VISIBLE

            popupMenu?.menu?.clear()
            menuMap.clear()

            popupMenu?.menu?.let { menu ->

                menu.add(Menu.FIRST, 0, Menu.NONE, R.string.settings)
                // Settings is given the action "settings" and no channel, so a click on it is
                // handled by menuAction.
                menuMap[0] = MenuButtonDescription(
                    title = getString(R.string.settings),
                    channel = null,
                    action = "settings"
                )

                // Page entries take ids and order positions shifted by one. For example, two
                // entries become ids 1 and 2, and the map holds 0 for Settings, 1 for the first
                // entry and 2 for the second.
                uiConfig.menu?.forEachIndexed { index, description ->
                    val position = index + 1
                    menuMap[position] = description
                    menu.add(Menu.FIRST, position, position, description.title)
                }

                Unit
            }

            // The handler looks the item up by id; a description can carry both an action and a
            // channel, and the action runs first. Returning true marks the click as handled.
            popupMenu?.setOnMenuItemClickListener { menuItem ->
                menuMap[menuItem.itemId]?.let { menuButton ->
                    menuButton.action?.takeIf(String::isNotEmpty)?.let { menuAction(it) }
                    menuButton.channel?.takeIf(String::isNotEmpty)?.let { channel ->
                        Channels.postMessageToWebView(
                            this,
                            mainWebview,
                            channel,
                            "{}"
                        )
                    }
                }

                true
            }
        }
    }

    /**
     * Action strings that match none of the three values are ignored.
     */
    private fun menuAction(action: String) {
        when (action) {
            MenuButtonDescription.MenuAction.LOGOUT.value -> showLogoutDialog()
            MenuButtonDescription.MenuAction.RELOAD.value -> load()
            MenuButtonDescription.MenuAction.SETTINGS.value -> startActivity(SettingsActivity.newIntent(this))
        }

    }

    /**
     * Results that arrive over EventBus instead of onActivityResult. Request code 111111 posts its
     * "channel" extra, or an empty channel if the extra is missing; every other code goes to a new
     * SinImoManager.
     */
    @Subscribe
    fun onIntentReceived(intent: IntentResponse) {
        if (intent.requestCode == 111111) {
            val channel = intent.intent?.getStringExtra("channel").orEmpty()
            Channels.postMessageToWebView(this, mainWebview, channel, "{}")
        } else {
            val sinImoManager = SinImoManager(this, contentResolver, mainWebview)
            sinImoManager.onActivityResult(intent.requestCode, intent.resultCode, intent.intent)
        }
    }

    @Subscribe
    fun clientUpdated(client: ClientModel) {
    }

    /**
     * The signatories are wrapped with the success flag set to true and posted on the channel
     * carried in the response.
     */
    private fun sendSignatories(signatoriesResponse: SignatoriesResponse) {
        val channel = signatoriesResponse.channel
        val message = SinImoUtils.dataToMessage(true, signatoriesResponse.signatories)
        Channels.postMessageToWebView(this, mainWebview, channel, message)
    }

    /**
     * An empty error string gives "{}"; otherwise the error is wrapped in ErrorData. This is sent
     * even if the page is not ready.
     */
    @Subscribe
    fun requestSync(status: SyncStatus) {
        val message = if (status.error.isEmpty()) "{}" else SinImoUtils.dataToMessage(true, ErrorData(status.error))
        Channels.postMessageToWebView(this, mainWebview, status.channel, message)
    }

    @Subscribe
    fun userUpdated(user: UserModel) {
        sendToWebViewUserInfo()
    }

    /**
     * The user info is refreshed first; then the access check runs on Dispatchers.IO and calls
     * logout if access is refused.
     */
    @Subscribe
    fun jwtUpdated(data: SyncResponse) {
        sendToWebViewUserInfo()
        lifecycleScope.launch(Dispatchers.IO) {
            with(SinImoUtils) { this@MainActivity.checkAccessGranted { logout() } }
        }
    }

    @Subscribe
    fun buildUpdated(buildVersion: String) {
        Timber.e("new build.zip version %s", buildVersion)
        if (!TextUtils.isEmpty(buildVersion)) {
            showUpdateBuildSnackbar()
        }
    }

    @Subscribe
    fun clientCreditUpdated(clientCredit: ClientCreditModel) {
        sendToWebViewClientCredit()
    }

    @Subscribe
    fun appClientUpdated(appClient: ApiAppClient) {
        sendToWebViewAppClient()
    }

    /**
     * Only the identifier, title and size are sent. If the page is not ready the event is dropped,
     * not queued.
     */
    @Subscribe
    fun fileSaved(webCacheFile: WebCacheFile) {
        if (webViewReady) {
            val message = SinImoUtils.dataToMessage(
                true,
                WebSimplefiedCacheFile(
                    webCacheFile.identifier,
                    webCacheFile.title,
                    webCacheFile.size
                )
            )
            Channels.postMessageToWebView(this, mainWebview, webCacheFile.channel, message)
        }
    }

    @Subscribe
    fun updateContent(notifData: IntentNotifData) {
        postMessages.add(notifData)
        sendPostMessages()
    }

    /**
     * Sends the first stored user as its web model; nothing is sent if the page is not ready or no
     * user is stored. The two methods below work the same way for the app client and the client
     * credit.
     */
    private fun sendToWebViewUserInfo() {
        if (webViewReady) {
            UserModel().queryFirst()?.toUserWebModel()?.let {
                val message = SinImoUtils.dataToMessage(true, it)
                Channels.postMessageToWebView(
                    this,
                    mainWebview,
                    Channels.CHANNELS.USER_INFO.key,
                    message
                )
            }
        }
    }

    private fun sendToWebViewAppClient() {
        if (webViewReady) {
            AppClientModel().queryFirst()?.toApiAppClient()?.let {
                val message = SinImoUtils.dataToMessage(true, it)
                Channels.postMessageToWebView(
                    this,
                    mainWebview,
                    Channels.CHANNELS.USER_CLIENT.key,
                    message
                )
            }
        }
    }

    private fun sendToWebViewClientCredit() {
        if (webViewReady) {
            ClientCreditModel().queryFirst()?.let {
                val message = SinImoUtils.dataToMessage(true, it)
                Channels.postMessageToWebView(
                    this,
                    mainWebview,
                    Channels.CHANNELS.USER_CLIENT_CREDIT.key,
                    message
                )
            }
        }
    }

    /**
     * Sends USER_CHANGED only when the launching intent asked for the cache to be cleared.
     */
    private fun checkUserChanged() {
        if (extraClearCache) {
            Channels.postMessageToWebView(this, mainWebview, Channels.CHANNELS.USER_CHANGED.key, "{}")
        }
    }

    /**
     * Any earlier snackbar is dismissed first, so only one is shown. It stays until its action is
     * tapped, which updates the version through PathFile and then reloads the page.
     */
    private fun showUpdateBuildSnackbar() {
        snackbar?.dismiss()
        snackbar = Snackbar.make(
            activityRoot,
            R.string.new_build_version,
            Snackbar.LENGTH_INDEFINITE
        )
            .setBackgroundTint(R.color.white.toColor())
            .setTextColor(R.color.black.toColor())
            .setActionTextColor(R.color.colorAccent.toColor())
            .setAction(R.string.update_build) {
                PathFile.updateVersion(this)
                load()
            }
        snackbar?.show()
    }

    /**
     * Turns a color resource id into a color int for this activity's theme.
     */
    private fun Int.toColor(): Int = ContextCompat.getColor(this@MainActivity, this)

    /**
     * Called by the page side to report whether it is ready. When it is ready, user, client and
     * credit data go first, then USER_CHANGED if needed, then the sync check, and the queued
     * notifications go last. Passing false stops the gated pushes, and new notifications are
     * queued again.
     */
    fun webViewNotify(isReady: Boolean) {
        webViewReady = isReady
        if (webViewReady) {
            sendToWebViewUserInfo()
            sendToWebViewAppClient()
            sendToWebViewClientCredit()
            checkUserChanged()
            SyncManager.checkSync()
            sendPostMessages()
        }
    }

    /**
     * When offline, a 503 failure is returned on data.channel at once. When online,
     * FileManager.ensureFileSync runs in a GlobalScope coroutine, and its message is posted only
     * if it is not empty.
     */
    fun ensureFileSync(data: EnsureFileSync) {
        if (isOnline()) {
            GlobalScope.launch {
                val message = FileManager.ensureFileSync(data)
                if (!message.isNullOrEmpty()) {
                    Channels.postMessageToWebView(this@MainActivity, mainWebview, data.channel, message)
                }
            }
        } else {
            Channels.postMessageToWebView(
                this, mainWebview, data.channel,
                SinImoUtils.dataToMessage(false, CodeErrorItem(503, "Service unavailable"))
            )
        }
    }

    /**
     * SCAN and TAKE_PICTURE replace command; any other action leaves command as it was, so the
     * check below then runs the stored command, or does nothing if none is stored. Without
     * permission, checkPermission asks for it, and a grant reaches storagePermissionsObserver,
     * which runs command.
     */
    fun jsAction(action: JsActions, json: String?){
        Timber.e("Debug j'ai reçu action ${action}")
        when(action){
            JsActions.SCAN -> command = Scanning(this, json)
            JsActions.TAKE_PICTURE -> command = TakingPicture(this, json)
            else -> {}
        }
        if(storageHelper.arePermissionGranted(this)) {
            Timber.e("Debug2 autorisation ok")
            command?.execute()
        }else{
            Timber.e("Debug3 autorisation ko")
            storageHelper.checkPermission()
        }
    }

    /**
     * Keeps the activity and the raw JSON from the page so the scan can start later, after
     * permission is granted.
     */
    class Scanning(val context: Activity, val json: String?) : Command{
        override fun execute() {
            Timber.e("Debug j'essaie de scanner")
            ScanManager.processScanning(context, json)
        }
    }

    /**
     * Same deferred pattern as Scanning, for taking a picture.
     */
    class TakingPicture(val context: Activity, val json: String?) : Command{
        override fun execute() {
            Timber.e("Debug j'essaie de prendre une photo")
            FileManager.processTakingPicture(context, json)
        }
    }
    /**
     * Passes the results to StorageHelper, which tells its observers, including
     * storagePermissionsObserver.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        storageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * A single deferred action, so a request can wait for the permission result before it runs.
     */
    interface Command{
        fun execute()
    }
}
