/*
 * Collects one handwritten signature per name passed in the arguments, showing one signatory at a
 * time on a signature pad and stepping through them with next and previous buttons. Once the pad
 * has been drawn on, moving or saving first runs ImageProcessing, which captures the pad as a
 * bitmap in an AsyncTask and posts it on the default EventBus. postImageProcessing then stores
 * that bitmap under the current signatory and carries out the move held in action. Captured
 * signatures live in bitmapList, keyed by name, and are shown again in an ImageView, with the pad
 * disabled, when their signatory comes back. saveAll turns each stored bitmap into a PNG data URI
 * and hands the map to the hosting PdfActivity.
 */
package fr.obderia.sinimo.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kaopiz.kprogresshud.KProgressHUD
import fr.obderia.sinimo.PdfActivity
import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.data.SignatoriesResponse
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SimpleSignFragment : Fragment() {
    /**
     * Names in the order they are stepped through; filled from the arguments in onViewCreated, so
     * it must not be read before then.
     */
    private lateinit var signatories: Array<String>

    /**
     * True once the pad has been drawn on since the last reset; decides whether a button press
     * captures the pad first or moves straight away.
     */
    private var signed = false
    /**
     * Pending move applied by postImageProcessing after a capture: 1 for next, -1 for previous, 0
     * for none (the save button), which lets saveAll run once every name has a bitmap.
     */
    private var action: Int = 0

    /**
     * Captured signatures keyed by signatory name; a name is absent until captured and is removed
     * again by clear. Comparing its size with signatories.size is how the code tells that only one
     * name is still missing.
     */
    private val bitmapList = mutableMapOf<String, Bitmap?>()

    private var currentSignatory: String = ""
    /**
     * Index into signatories of the name on screen; -1 means nothing has been shown yet.
     */
    private var currentIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fields above, including captured bitmaps and the position, when the activity
        // is recreated.
        retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_signature_pad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signatories = getSignatories()
        // currentIndex starts at -1, so this first call shows the signatory at index 0. A view
        // recreated for the retained fragment shows the signatory it was on.
        if (currentIndex < 0) setNext() else setSignature()

        view.findViewById<ImageButton>(R.id.nextBtn).setOnClickListener {
            action = 1
            // A drawn but uncaptured signature is captured first; the move then happens later in
            // postImageProcessing, driven by action.
            if (signed) saveSignature() else setNext()
        }

        view.findViewById<ImageButton>(R.id.prevBtn).setOnClickListener {
            action = -1
            if (signed) saveSignature() else setPrevious()
        }

        view.findViewById<Button>(R.id.clearBtn).setOnClickListener {
            clear()
        }

        view.findViewById<FloatingActionButton>(R.id.saveAllBtn).setOnClickListener {
            // With 3 signatories and 2 stored bitmaps, the current drawing is captured and action
            // stays 0, so postImageProcessing calls saveAll once the third is stored; otherwise
            // only what is already stored is sent.
            if (bitmapList.size == signatories.size - 1) saveSignature() else saveAll()
        }

        view.findViewById<SignaturePad>(R.id.signaturePad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }

            override fun onSigned() {
                signed = true
                // With one signatory, or none, a single drawing is enough to offer saving.
                if (signatories.size <= 1) view.findViewById<FloatingActionButton>(R.id.saveAllBtn).visibility = View.VISIBLE
                else if (bitmapList.size == signatories.size - 1) {
                    // Shows the save button only when the current name is the one still missing;
                    // if it already has a bitmap, the missing one is elsewhere.
                    if (!bitmapList.containsKey(currentSignatory))
                        view.findViewById<FloatingActionButton>(R.id.saveAllBtn).visibility = View.VISIBLE
                    else
                        view.findViewById<FloatingActionButton>(R.id.saveAllBtn).visibility = View.GONE
                }
            }

            override fun onClear() {
            }
        })
    }

    private fun getSignatories() = arguments?.getStringArray(ARGUMENT_SIGNATORIES) ?: arrayOf()

    private fun getChannel() = arguments?.getString(ARGUMENT_CHANNEL) ?: ""

    /**
     * Wipes the current signatory's drawing and its stored bitmap, so the name counts as unsigned
     * again and the pad accepts new input.
     */
    fun clear() {
        requireView().findViewById<FloatingActionButton>(R.id.saveAllBtn).visibility = View.GONE
        signed = false
        action = 0
        requireView().findViewById<SignaturePad>(R.id.signaturePad).clear()
        bitmapList.remove(currentSignatory)
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        requireView().findViewById<SignaturePad>(R.id.signaturePad).isEnabled = true
    }

    private fun saveAll() {
        val map = mutableMapOf<String, String>()
        for ((key, value) in bitmapList) {
            // Null entries are skipped, so a name without a bitmap is left out of the map rather
            // than sent empty.
            value?.let { map[key] = ("data:image/png;base64," + bitmapToBase64(it)) }
        }
        postSignatories(map)
    }

    private fun saveSignature() {
        // The capture finishes asynchronously; its result comes back through the EventBus rather
        // than as a return value.
        ImageProcessing(WeakReference(requireActivity()), WeakReference(requireView())).execute()
    }

    private fun setSignatoriesNumber() {
        // Shown one-based: index 0 of 3 names gives "1" and "3".
        requireView().findViewById<TextView>(R.id.signatoriesNbTv).text =
                getString(R.string.signatories_number, (currentIndex + 1).toString(), signatories.size.toString())
    }

    /**
     * The index is not checked here; buttonPrevNextVisibility hides the next button on the last
     * name.
     */
    private fun setNext() {
        signed = false
        action = 0
        currentIndex += 1
        setSignature()
    }

    private fun setPrevious() {
        signed = false
        action = 0
        currentIndex -= 1
        setSignature()
    }

    private fun setSignature() {
        // With an empty signatories array the first call reads index 0, which throws an
        // out-of-bounds exception.
        currentSignatory = signatories[currentIndex]
        buttonPrevNextVisibility()
        // The pad is cleared before showImageView runs, so a stored bitmap is shown in place of
        // any leftover strokes.
        clearDisplay()
        showImageView()
        setName()
        setSignatoriesNumber()
    }

    private fun setName() {
        requireView().findViewById<TextView>(R.id.nameTv).text = currentSignatory
    }

    private fun buttonPrevNextVisibility() {
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift on the
        // first and last names.
        if (currentIndex < signatories.size - 1)
            requireView().findViewById<ImageButton>(R.id.nextBtn).visibility = View.VISIBLE
        else requireView().findViewById<ImageButton>(R.id.nextBtn).visibility = View.INVISIBLE

        if (currentIndex > 0) requireView().findViewById<ImageButton>(R.id.prevBtn).visibility = View.VISIBLE
        else requireView().findViewById<ImageButton>(R.id.prevBtn).visibility = View.INVISIBLE
    }

    private fun showImageView() {
        val bitmap = bitmapList[currentSignatory]

        if (bitmap != null) {
            requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
            // A captured signatory cannot be drawn over; clear enables the pad again.
            requireView().findViewById<SignaturePad>(R.id.signaturePad).isEnabled = false
        } else {
            requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            requireView().findViewById<SignaturePad>(R.id.signaturePad).isEnabled = true
        }
    }

    private fun clearDisplay() {
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        requireView().findViewById<SignaturePad>(R.id.signaturePad).clear()
        // The emptied pad holds no signature to capture.
        signed = false
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 90 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
        val bytes = baos.toByteArray()
        // NO_WRAP keeps the Base64 text on one line so it can follow the data URI prefix directly.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun postSignatories(signatoriesMap: Map<String, String>) {
        val activity = activity
        // Only a PdfActivity host receives the result; under any other host nothing is sent.
        if (activity is PdfActivity) {
            activity.postSignatories(SignatoriesResponse(111112, signatoriesMap, getChannel()))
        }
    }

    // Logs a long string in chunks of 1000 characters
    private fun displayLongLog(longLog: String) {
        val chunkCount = longLog.length / 1000
        for (i in 0..chunkCount) {
            val end = if ((i + 1) * 1000 > longLog.length) longLog.length else (i + 1) * 1000
            Log.v(TAG, longLog.substring(i * 1000, end))
        }
    }

    /**
     * Holds the context and view weakly so the task does not keep a finished activity alive while
     * it runs.
     */
    class ImageProcessing(
            var weakContext: WeakReference<Context>,
            var weakView: WeakReference<View>
    ) : AsyncTask<String?, String?, Bitmap?>() {
        private val TAG = "ImageProcessing"

        private lateinit var progressHud: KProgressHUD

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            context?.let {
                // The progress indicator is created only when the context is still available.
                progressHud = KProgressHUD(it)
                        .setLabel(it.getString(R.string.get_signature))
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show()
            }
        }

        override fun doInBackground(vararg params: String?): Bitmap? {
            val view = weakView.get()
            Timber.d("view null ? ${view == null}")
            // Returns null when the view is gone or has no pad, and onPostExecute still posts that
            // null.
            return view?.findViewById<SignaturePad>(R.id.signaturePad)?.getTransparentSignatureBitmap(true)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            progressHud.dismiss()
            Timber.d( "bitmap null ? ${result == null}")
            // Posts the bitmap, or null, to subscribers of the default EventBus; the task does not
            // hand it to the fragment directly.
            EventBus.getDefault().post(result)
        }
    }

    /**
     * Stores a captured bitmap for the current signatory and shows it, then applies the pending
     * action; a null bitmap changes nothing.
     */
    fun postImageProcessing(bitmap: Bitmap?) {
        Timber.d("image processing bitmap null ? ${bitmap == null}")
        if (bitmap != null) {
            requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
            bitmapList[currentSignatory] = bitmap

            requireView().findViewById<SignaturePad>(R.id.signaturePad).clear()
            requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE

            // With action 0 and every name now stored, saving starts at once; otherwise the user
            // stays on this name.
            when (action) {
                -1 -> setPrevious()
                1 -> setNext()
                else -> if (bitmapList.size == signatories.size) saveAll()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the screen for the current index; clearDisplay empties the pad, so only
        // captured signatures survive a configuration change.
        setSignature()
    }

    companion object {
        private const val TAG = "SimpleSignFragment"
        private const val ARGUMENT_SIGNATORIES = "argument_signatories"
        private const val ARGUMENT_CHANNEL = "arguments_channel"

        /**
         * Signatories and channel go into the arguments bundle, which getSignatories and
         * getChannel read back; a missing array gives an empty array and a missing channel an
         * empty string.
         */
        fun newFragment(signatories: Array<String>, channel: String): Fragment {
            val simpleSignFragment = SimpleSignFragment()
            val bundle = Bundle()
            bundle.putStringArray(ARGUMENT_SIGNATORIES, signatories)
            bundle.putString(ARGUMENT_CHANNEL, channel)
            simpleSignFragment.arguments = bundle
            return simpleSignFragment
        }
    }
}
