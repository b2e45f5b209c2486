/*
 * Displays a local PDF file in a PDFView and builds a floating speed-dial menu from a JSON list of
 * actions passed in the fragment arguments. newFragment packs the path, the actions JSON, the
 * uuid, a channel and a title into the arguments. onViewCreated parses the actions into the
 * `actions` field and then loads the file. Each menu choice looks up its entry in `actions` and
 * wraps it in an ActionInterface object; the object runs at once, or is handed to the host
 * PdfActivity's showSimpleDialog when the entry has a non-empty "warning". Results leave the
 * fragment as EventBus posts of IntentResponse, or as calls into PdfActivity.
 */
package fr.obderia.sinimo.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView

import fr.obderia.nxhelpers.utils.isOnline
import fr.obderia.sinimo.PdfActivity
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.PdfManager
import fr.obderia.sinimo.managers.data.IntentResponse
import fr.obderia.sinimo.managers.data.PdfResponse
import fr.obderia.sinimo.utils.SinImoUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Shows a PDF file
 *
 * Menu of possible actions
 *  - send by email
 *  - share
 *  - mark as signed
 *  - use advanced sign
 *  - use simple sign
 *  - send message
 *  - delete
 *
 */
class PdfFragment : Fragment() {

    /**
     * Falls back to an empty string when the arguments or the extra are missing; openPdfFromFile
     * then skips loading.
     */
    private val filePath by lazy {
        arguments?.getString(PDF_URI_EXTRA) ?: ""
    }

    /**
     * Uses the uuid extra when it is non-empty, otherwise the last path segment of filePath. For
     * example, uuid "" with path "/data/x/report.pdf" gives "report.pdf". An empty filePath makes
     * File("").name empty, which is why later code checks fileUUID for emptiness.
     */
    private val fileUUID by lazy {
        arguments?.getString(PDF_UUID_EXTRA)?.let {
            if (it.isNotEmpty()) it else {
                File(filePath).name
            }
        } ?: File(filePath).name
    }

    /**
     * Passed as the title of the PdfResponse when the document is marked as signed.
     */
    private val fileTitle by lazy {
        arguments?.getString(PDF_TITLE_EXTRA) ?: ""
    }

    /**
     * Filled by getPdfActionsFromExtra. Every handler picks its entry with firstOrNull on the
     * "action" key, so if an action type is listed twice, only the first entry's channel and
     * warning are used.
     */
    private var actions = arrayListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //to avoid fragment to reload while user rotates device
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pdf, container, false)

    /**
     * setActions needs requireView(), so it runs here rather than in onCreate. It must fill
     * `actions` before any menu click can look an entry up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActions()
        openPdfFromFile()
    }

    /* Get the list of actions from extra */
    private fun getPdfActionsFromExtra(): List<JSONObject> {
        // Null when the argument is absent; TextUtils.isEmpty below treats null and "" alike,
        // which leaves the list empty.
        val extraPdfActions = arguments?.getString(PDF_ACTIONS_EXTRA)
        // Reset before parsing, so a recreated view on the retained instance does not append the
        // same entries a second time.
        actions = arrayListOf()
        if (!TextUtils.isEmpty(extraPdfActions)) {
            // Text that is not a JSON array makes this constructor throw JSONException, and
            // getJSONObject throws for any element that is not an object.
            val arr = JSONArray(extraPdfActions)
            for (i in 0 until arr.length()) {
                arr.getJSONObject(i)?.let {
                    actions.add(it)
                }
            }
        }
        return actions
    }

    /* Make actions menu visible and fill it with the actions from extra */
    private fun setActions() {
        val pdfActions = getPdfActionsFromExtra()
        // The whole menu is hidden when no action was supplied. Visibility is derived from the
        // boolean by SinImoUtils.
        requireView().findViewById<SpeedDialView?>(R.id.floatingMenu)?.visibility =
            SinImoUtils.getVisibilityFromBoolean(pdfActions.isNotEmpty())

        for (jsonObject in pdfActions) {
            Timber.d("pdf actions %s", jsonObject)

            // optString returns "" for a missing key, which falls into the else branch and adds no
            // item.
            val action = jsonObject.optString("action")
            when (action) {
                "share" -> SpeedDialActionItem.Builder(R.id.pdf_share, R.drawable.ic_share_24dp)
                    .setLabel(R.string.action_pdf_share)

                "email" -> SpeedDialActionItem.Builder(R.id.pdf_email, R.drawable.email_outline)
                    .setLabel(R.string.action_pdf_email)

                "markAsSigned" -> SpeedDialActionItem.Builder(
                    R.id.pdf_mark_as_signed,
                    R.drawable.ic_mark_as_signed
                )
                    .setLabel(R.string.action_pdf_mark_as_signed)
                "advancedSign" -> SpeedDialActionItem.Builder(
                    R.id.pdf_advanced_sign,
                    R.drawable.ic_docu_sign
                )
                    .setLabel(R.string.action_pdf_advanced_sign)
                "simpleSign" -> SpeedDialActionItem.Builder(
                    R.id.pdf_simple_sign,
                    R.drawable.ic_simple_sign
                )
                    .setLabel(R.string.action_pdf_simple_sign)
                "sendMessage" -> SpeedDialActionItem.Builder(
                    R.id.pdf_message, R.drawable.email_outline
                )
                    .setLabel(R.string.action_pdf_send_message)
                "delete" -> SpeedDialActionItem.Builder(R.id.pdf_delete, R.drawable.ic_delete_24dp)
                    .setLabel(R.string.action_pdf_delete)
                else -> null
            }?.let {
                // This block's value is the result of the last setter, which is the builder
                // itself, so the next let receives the builder. When no context is attached the
                // result is null and the item is not added.
                context?.let { ctx ->
                    it.setLabelBackgroundColor(ContextCompat.getColor(ctx, R.color.white))
                    it.setLabelColor(ContextCompat.getColor(ctx, R.color.black))
                    it.setFabBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
                }?.let { action ->
                    requireView().findViewById<SpeedDialView?>(R.id.floatingMenu)
                        ?.addActionItem(action.create())
                }
            }
        }

        // FAB action selected listener
        requireView().findViewById<SpeedDialView?>(R.id.floatingMenu)
            ?.setOnActionSelectedListener { actionItem ->

                when (actionItem.id) {
                    //send by email
                    R.id.pdf_email -> {
                        sendEmail()
                    }
                    /* to mark file "signed" and return "valid" response */
                    R.id.pdf_mark_as_signed -> {
                        // Always passes success = true and cache = true, so the file is cached and
                        // queued for upload before the response is posted.
                        saveAction(
                            success = true,
                            title = fileTitle,
                            cache = true
                        )
                    }
                    /* share with other application */
                    R.id.pdf_share -> {
                        shareAction()
                    }
                    R.id.pdf_simple_sign -> {
                        simpleSignAction()
                    }
                    R.id.pdf_advanced_sign -> {
                        advancedSignAction()
                    }
                    /* press on "send message" button */
                    R.id.pdf_message -> {
                        sendMessageAction()
                    }
                    R.id.pdf_delete -> {
                        /* press on "delete" button */
                        showDeleteConfirmationDialog()
                    }
                }

                false // True to keep the Speed Dial open
            }
    }

    /**
     * Asks for confirmation before deleting. Cancelling only dismisses the dialog, while
     * confirming always finishes the host activity, whether or not a file was there.
     */
    private fun showDeleteConfirmationDialog() {
        context?.let { context ->

            MaterialDialog(context)
                .title(R.string.delete_confirmation_title)
                .message(text = getString(R.string.delete_confirmation_message, filePath))
                .positiveButton(R.string.confirm) {
                    // The channel is posted only when the file existed at confirmation time; a
                    // missing file skips both the delete and the post.
                    val file = File(filePath)
                    if (file.exists()) {
                        file.delete()
                        // send message to the delete action channel
                        val jsonObjectDelete =
                            actions.firstOrNull { it.optString("action") == "delete" }
                        // optString yields "" rather than null when "channel" is absent, so the
                        // isEmpty check is what actually filters.
                        jsonObjectDelete?.optString("channel")?.let { channel ->
                            if (!TextUtils.isEmpty(channel))
                                postMessage(channel)
                        }
                    }
                    it.dismiss()
                    // leave the activity ...
                    activity?.finish()
                }
                .negativeButton(R.string.cancel) {
                    it.dismiss()
                }
                .show()
        }
    }

    /**
     * Does nothing unless a "markAsSigned" entry exists. With a warning, the dialog path runs only
     * when the activity is null or a PdfActivity; when it is null, the nullable cast yields null
     * and nothing is shown. Any other host type makes the warning case a no-op.
     */
    private fun saveAction(success: Boolean, title: String, cache: Boolean) {
        actions.firstOrNull { it.optString("action") == "markAsSigned" }
            ?.let {
                //is a warning message enabled
                it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                    if (activity == null || activity is PdfActivity) {
                        val saveAction =
                            SaveAction(
                                it,
                                success = success,
                                title = title,
                                cache = cache
                            )
                        (activity as PdfActivity?)?.showSimpleDialog(message, saveAction)
                    }
                } ?: run {
                    // With no warning, the action runs at once: it optionally caches, posts the
                    // result and finishes the activity.
                    val saveAction =
                        SaveAction(
                            it,
                            success = success,
                            title = title,
                            cache = cache
                        )
                    saveAction.execute()
                }
            }

    }

    /**
     * Posts an IntentResponse whose only content is the fixed requestCode 111111 and an intent
     * carrying the channel under "channel".
     */
    private fun postMessage(channel: String) {
        EventBus.getDefault().post(
            IntentResponse().also { response ->
                response.requestCode = 111111
                response.intent = Intent().also {
                    it.putExtra("channel", channel)
                }
            })
    }

    /**
     * Returns an empty Intent when there is no "markAsSigned" entry or its channel is empty.
     * Otherwise it holds the channel and a message built by SinImoUtils.dataToMessage.
     */
    private fun createIntentMarkAsSigned(success: Boolean, title: String): Intent {
        val response = Intent()

        actions.firstOrNull { it.optString("action") == "markAsSigned" }
            ?.let {
                it.optString("channel").takeIf { channel -> channel.isNotEmpty() }?.let { channel ->
                    // save channel
                    response.putExtra("extra_pdf_channel", channel)

                    // save pdf response
                    val message = if (success) {
                        // If fileUUID is empty, a name of the form "pdf_<current millis>.pdf" is
                        // generated, so the response never carries an empty id.
                        var uuid = fileUUID
                        if (TextUtils.isEmpty(fileUUID))
                            uuid = "pdf_" + System.currentTimeMillis() + ".pdf"
                        // File.length() returns 0 for a missing file, so the reported size is 0
                        // rather than an error in that case.
                        SinImoUtils.dataToMessage(
                            true,
                            PdfResponse(uuid, title, File(filePath).length())
                        )
                    } else {
                        // getString needs the fragment to be attached when this branch runs.
                        SinImoUtils.dataToMessage(false, getString(R.string.pdf_not_saved))
                    }
                    response.putExtra("extra_pdf_response", message)
                }
            }

        return response
    }

    /**
     * Records the path under fileUUID in the cache first. The upload-list entry is added only
     * while a context is available, so a detached fragment caches without queueing.
     */
    private fun cacheFile() {
        CacheFileManager.saveCachePath(fileUUID, filePath, notify = false)

        context?.let {
            CacheFileManager.addFileToUploadingList(
                context = it,
                path = filePath,
                id = fileUUID,
                fileName = File(filePath).name
            )
        }
    }

    /**
     * Runs at once without a warning. With a warning, `as PdfActivity?` requires the host to be a
     * PdfActivity or null; another activity type throws ClassCastException.
     */
    private fun shareAction() {
        actions.firstOrNull { it.optString("action") == "share" }
            ?.let {
                val shareAction = ShareAction(it)
                it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                    (activity as PdfActivity?)?.showSimpleDialog(message, shareAction)
                } ?: run {
                    shareAction.execute()
                }
            }
    }

    /**
     * Same pattern as shareAction, and the same nullable cast applies to the warning path.
     */
    private fun sendEmail() {
        actions.firstOrNull { it.optString("action") == "email" }
            ?.let {
                val sendEmail = SendEmailAction(it)
                it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                    (activity as PdfActivity?)?.showSimpleDialog(message, sendEmail)
                } ?: run {
                    sendEmail.execute()
                }
            }
    }

    private fun simpleSignAction() {
        // The host check comes first, so no action runs, with or without a warning, under another
        // activity type.
        if (activity == null || activity is PdfActivity) {
            actions.firstOrNull { it.optString("action") == "simpleSign" }
                ?.let {
                    val simpleSignAction = SimpleSignAction(it)
                    it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                        (activity as PdfActivity?)?.showSimpleDialog(message, simpleSignAction)
                    } ?: run {
                        simpleSignAction.execute()
                    }
                }
        }
    }

    /**
     * Uses the safe cast `as?`, so under a different host the warning case silently does nothing.
     */
    private fun sendMessageAction() {
        actions.firstOrNull { it.optString("action") == "sendMessage" }
            ?.let {
                val sendMessageAction = SendMessageAction(it)
                it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                    (activity as? PdfActivity)?.showSimpleDialog(message, sendMessageAction)
                } ?: run {
                    sendMessageAction.execute()
                }

            }
    }

    /**
     * Same flow as sendMessageAction, with the same safe cast for the warning dialog.
     */
    private fun advancedSignAction() {
        actions.firstOrNull { it.optString("action") == "advancedSign" }
            ?.let {
                val advancedSignAction = AdvancedSignAction(it)
                it.optString("warning").takeIf { m -> m.isNotEmpty() }?.let { message ->
                    (activity as? PdfActivity)?.showSimpleDialog(message, advancedSignAction)
                } ?: run {
                    advancedSignAction.execute()
                }
            }

    }

    // load the pdf file into the viewer
    private fun openPdfFromFile() {
        // An empty path leaves the viewer blank and raises no error.
        if (!TextUtils.isEmpty(filePath)) {
            // The builder loads from the first page, fits each page to the view width and leaves
            // 12 units of spacing between pages. Load errors are only printed; the menu stays
            // usable.
            requireView().findViewById<PDFView>(R.id.pdfPdfView).fromFile(File(filePath))
                .enableSwipe(true) // allows to block changing pages using swipe
                .enableDoubletap(true)
                .defaultPage(0)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                .linkHandler(DefaultLinkHandler(requireView().findViewById<PDFView>(R.id.pdfPdfView)))
                .pageFitPolicy(FitPolicy.WIDTH)
                .spacing(12)
                .onError {
                    it.printStackTrace()
                }
                .load()

        }
    }

    /**
     * Gives showSimpleDialog a single type it can hold and run later, after the user accepts the
     * warning; jsonObject is the action entry that configures it.
     */
    interface ActionInterface {
        fun execute()

        val jsonObject: JSONObject

    }

    /**
     * marks as signed (with a choice of result)
     *  - optionally caches the file and adds it to the uploading files list
     *  - posts the response with the "channel"
     *  - finishes the activity
     */
    inner class SaveAction(
        override val jsonObject: JSONObject,
        var success: Boolean,
        var title: String,
        var cache: Boolean
    ) : ActionInterface {

        /**
         * Builds the response intent only when execute runs, so the reported file size is read at
         * that moment. The order is: cache if asked, post RESULT_OK with
         * PdfManager.REQUEST_CODE_OPEN_PDF, then finish the activity.
         */
        override fun execute() {
            if (cache)
            // save file to cache
                cacheFile()

            //final post message
            EventBus.getDefault().post(
                IntentResponse(
                    Activity.RESULT_OK,
                    PdfManager.REQUEST_CODE_OPEN_PDF,
                    createIntentMarkAsSigned(success, title)
                )
            )
            // leave the activity
            activity?.finish()
        }
    }

    inner class ShareAction(
        override val jsonObject: JSONObject
    ) : ActionInterface {

        /**
         * Posts the channel first when it is non-empty. Sharing by fileUUID through
         * CacheFileManager needs both an attached context and a non-empty id.
         */
        override fun execute() {
            // post channel
            jsonObject.optString("channel")?.let { channel ->
                if (!TextUtils.isEmpty(channel))
                    postMessage(channel)
            }

            context?.let {
                if (!TextUtils.isEmpty(fileUUID)) {
                    CacheFileManager.sharePdf(context = it, fileId = fileUUID)
                }
            }
        }
    }

    inner class SendEmailAction(
        override val jsonObject: JSONObject
    ) : ActionInterface {

        /**
         * Everything runs only while a context is attached. "mailto" is optional, but when present
         * it must be a JSON object or getJSONObject throws; its missing to, subject and body
         * fields become empty strings.
         */
        override fun execute() {
            context?.let { localContext ->
                val mailIntent = Intent(Intent.ACTION_SEND)
                mailIntent.type = "plain/text"
                if (jsonObject.has("mailto")) {
                    jsonObject.getJSONObject("mailto").let {
                        mailIntent.putExtra(
                            Intent.EXTRA_EMAIL,
                            arrayOf(it.optString("to"))
                        )
                        mailIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            it.optString("subject")
                        )
                        mailIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            it.optString("body")
                        )
                    }
                }

                // This local filePath shadows the fragment field. The attachment comes from the
                // cache lookup by fileUUID, not from the displayed path, so a file that was never
                // cached is sent without an attachment.
                val filePath = CacheFileManager.checkFileInCache(fileUUID)
                if (filePath.isNotEmpty())
                    File(filePath).let { file ->
                        if (file.exists())
                            // The authority "<package>.provider" must match a FileProvider
                            // declared by the app, or getUriForFile throws
                            // IllegalArgumentException.
                            mailIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    localContext,
                                    "${localContext.applicationContext.packageName}.provider",
                                    file
                                )
                            )
                    }

                // The chooser is started even when no attachment was added.
                startActivity(
                    Intent.createChooser(
                        mailIntent,
                        getString(R.string.action_pdf_email)
                    )
                )

            }
        }
    }

    inner class SimpleSignAction(
        override val jsonObject: JSONObject
    ) : ActionInterface {

        /**
         * Shows a second yes/no confirmation only when the host is a PdfActivity. On yes, the
         * channel, possibly "", is passed to changeFragment.
         */
        override fun execute() {
            //one more warning...
            if (activity is PdfActivity)
                context?.let { localContext ->
                    AlertDialog.Builder(localContext)
                        .setTitle(R.string.simple_sign_warning_title)
                        .setMessage(R.string.simple_sign_warning_message)
                        .setPositiveButton(R.string.yes) { dialog, _ ->
                            dialog.dismiss()

                            jsonObject.optString("channel")?.let { channel ->
                                (activity as PdfActivity).changeFragment(channel)
                            }
                        }
                        .setNegativeButton(R.string.no) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                }
        }

    }

    /**
     * posts an advanced sign request on the channel if the device is online
     */
    inner class AdvancedSignAction(
        override val jsonObject: JSONObject
    ) : ActionInterface {

        /**
         * Checks connectivity through isOnline. Online, it posts the advanced sign request on the
         * main dispatcher only for a non-empty channel; offline, it shows a snackbar on a
         * PdfActivity host.
         */
        override fun execute() {
            context?.let {
                if (it.isOnline())
                // only if online ...
                    GlobalScope.launch(Dispatchers.Main) {
                        jsonObject.optString("channel")?.takeIf { path ->
                            path.isNotEmpty()
                        }?.let { path ->
                            (activity as? PdfActivity)?.postAdvancedSign(path)
                        }
                    }
                else
                    (activity as PdfActivity?)?.let { pdfActivity ->
                        pdfActivity.showSnackBarMessage(
                            getString(R.string.connection_required_sign)
                        )
                    }
            }
        }
    }

    inner class SendMessageAction(
        override val jsonObject: JSONObject
    ) : ActionInterface {

        /**
         * Same flow as AdvancedSignAction, but it calls postSendMessage and shows a different
         * offline message.
         */
        override fun execute() {
            context?.let {
                if (it.isOnline())
                // only if online ...
                    GlobalScope.launch(Dispatchers.Main) {

                        jsonObject.optString("channel")?.takeIf { path ->
                            path.isNotEmpty()
                        }?.let { path ->
                            (activity as? PdfActivity)?.postSendMessage(path)
                        }

                    }
                else
                    (activity as PdfActivity?)?.let { pdfActivity ->
                        pdfActivity.showSnackBarMessage(
                            getString(R.string.connection_required_send_message)
                        )
                    }
            }
        }
    }

    companion object {

        private const val PDF_URI_EXTRA = "pdffragement_pdf_uri_extra"
        private const val PDF_ACTIONS_EXTRA = "pdffragement_pdf_action_extra"
        private const val PDF_UUID_EXTRA = "pdffragement_pdf_uuid_extra"
        private const val PDF_CHANNEL_EXTRA = "pdffragement_pdf_channel_extra"
        private const val PDF_TITLE_EXTRA = "pdffragment_pdf_title_extra"

        /**
         * Stores all five strings as arguments. The actions text is expected to be a JSON array of
         * objects with an "action" key, plus optional "channel", "warning" and, for email,
         * "mailto".
         */
        fun newFragment(
            fileUri: String,
            actions: String,
            uuid: String,
            channel: String,
            title: String
        ): Fragment =
            PdfFragment().apply {
                arguments = Bundle().apply {
                    putString(PDF_URI_EXTRA, fileUri)
                    putString(PDF_ACTIONS_EXTRA, actions)
                    putString(PDF_UUID_EXTRA, uuid)
                    putString(PDF_CHANNEL_EXTRA, channel)
                    putString(PDF_TITLE_EXTRA, title)
                }
            }
    }


}
