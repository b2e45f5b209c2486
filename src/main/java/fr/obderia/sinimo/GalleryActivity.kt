/*
 * Shows the scanned page images from ScanManager.imagesPath as a grid, lets the user zoom, reorder
 * or delete them, and turns them into a PDF. On create and on each new intent, the paths are
 * copied into items with a trailing "add" cell, and the grid adapter works on that list. Saving
 * asks for a title when ScanManager.file_title is empty, then runs CreatingPdf, whose save
 * callback posts the result, resets the shared ScanManager fields and finishes. Leaving with back
 * clears imagesPath and mFileTemp, and camera or picker results go to SinImoManager.
 */
package fr.obderia.sinimo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import fr.obderia.sinimo.managers.ScanManager
import fr.obderia.sinimo.managers.SinImoManager
import fr.obderia.sinimo.scan.CreatingPdf
import fr.obderia.sinimo.utils.SinImoUtils
import fr.obderia.sinimo.views.adapters.GalleryAdapter
import kotlinx.android.synthetic.main.activity_gallery.*
import java.io.File
import java.util.UUID
import kotlin.math.abs

class GalleryActivity : AppCompatActivity() {

    /**
     * The image paths plus one "add" placeholder as the last element; every check against
     * items.size - 1 is a test for that placeholder.
     */
    private lateinit var items: ArrayList<String>
    private lateinit var galleryAdapter: GalleryAdapter
    /**
     * True while the zoom overlay is visible, so back closes the overlay instead of leaving.
     */
    private var isShowing = false
    private var initialPosition = 0
    /**
     * The current delete dialog, kept so that repeated overlap checks during a drag can see one is
     * already open.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        items = ArrayList()
        galleryRv.layoutManager = GridLayoutManager(this, getColumnCount(), GridLayoutManager.VERTICAL, false)
        galleryAdapter = GalleryAdapter(items, object : GalleryAdapter.OnItemClickLister {
            override fun onItemClicked(position: Int) {
                // The last cell is the placeholder, so tapping it offers a new scan instead of a
                // zoom.
                if (position == items.size - 1) {
                    showScanDialog(this@GalleryActivity)
                } else {
                    isShowing = true
                    // The save button is hidden while zoomed; closeBtn and back show it again.
                    fab_save.visibility = View.GONE
                    pdfZoomIv.setImageURI(Uri.parse(items[position]))
                    pdfZoomRoot.visibility = View.VISIBLE
                }
            }
        }
        )
        galleryRv.adapter = galleryAdapter
        setItems()
        ItemTouchHelper(mItemTouchHelper).attachToRecyclerView(galleryRv)
        closeBtn.setOnClickListener {
            isShowing = false
            fab_save.visibility = View.VISIBLE
            pdfZoomRoot.visibility = View.GONE
        }
        fab_save.setOnClickListener {
            // The placeholder is not in imagesPath, so this needs at least one real page.
            if (ScanManager.imagesPath.isNotEmpty()) {
                if (TextUtils.isEmpty(ScanManager.file_title)) {
                    showTitleDialog()
                } else {
                    createPdf()
                }
            } else {
                Toast.makeText(this, R.string.gallery_empty, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setItems()
    }

    private fun getColumnCount(): Int {
        val width = SinImoUtils.getScreenWidth(this)
        // For a width of 1100 this gives (1100 - 170) / 186 = 930 / 186 = 5 columns; integer
        // division drops the remainder.
        return (width - 170) / 186
    }

    private fun setItems() {
        // The list is rebuilt from scratch so that onNewIntent shows pages added to ScanManager
        // since the last build.
        items.clear()
        items.addAll(ScanManager.imagesPath)
        // Trailing placeholder cell that opens the scan dialog
        items.add("add")
        galleryAdapter.notifyDataSetChanged()
    }

    private val mItemTouchHelper = object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Kept so that cancelling a delete puts the page back where its drag started.
            initialPosition = viewHolder.adapterPosition
            Log.d(TAG, "initial position " + viewHolder.adapterPosition)
            // The placeholder gets no flags and cannot be dragged; pages can be dragged in all
            // four directions, and swipe flags are 0.
            return if (viewHolder.adapterPosition == items.size - 1) {
                0
            } else makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Dropping onto the placeholder is ignored, so it stays last; true is returned either
            // way.
            if (target.adapterPosition != items.size - 1) galleryAdapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades with horizontal distance: dX of 540 on a width of 1080 gives alpha 0.5.
                val alpha = 1 - abs(dX) / recyclerView.width
                viewHolder.itemView.alpha = alpha
            }
            // This runs on every draw frame, so overlap keeps firing while the item is over
            // deleteBtn; the guard in showDeleteDialog keeps it to one dialog.
            if (isViewOverlapping(viewHolder.itemView, deleteBtn)) {
                showDeleteDialog(viewHolder.adapterPosition, viewHolder)
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // deleteBtn appears only while a drag is in progress; on release the state leaves DRAG
            // and it is hidden.
            deleteBtn.visibility = if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private fun showDeleteDialog(position: Int, holder: RecyclerView.ViewHolder) {
        // Only a missing or dismissed dialog lets a new one be built.
        if (dialog?.isShowing != true) {
            dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.delete_image)
                    .setMessage(R.string.delete_image_message)
                    .setPositiveButton(R.string.confirm) { dialog, _ ->
                        galleryAdapter.removeItem(position)
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        galleryAdapter.moveItem(holder.adapterPosition, initialPosition)
                        dialog.dismiss()
                    }
                    .setOnCancelListener {
                        // Dismissing by back or an outside tap restores the page in the same way
                        // as cancel.
                        galleryAdapter.moveItem(holder.adapterPosition, initialPosition)
                    }.show()
        }
    }


    private fun isViewOverlapping(firstView: View, secondView: View): Boolean {
        val locationIv = IntArray(2)
        val locationRv = IntArray(2)
        firstView.getLocationOnScreen(locationIv)
        secondView.getLocationOnScreen(locationRv)
        // Both rectangles are built from screen coordinates and measured sizes; intersect is true
        // when they overlap.
        val rect = Rect(locationIv[0], locationIv[1], locationIv[0] + firstView.measuredWidth, locationIv[1] + firstView.measuredHeight)
        val rect2 = Rect(locationRv[0], locationRv[1], locationRv[0] + secondView.measuredWidth, locationRv[1] + secondView.measuredHeight)
        return rect.intersect(rect2)
    }

    fun showScanDialog(context: Activity) {
        // Cancel only closes the dialog; the other two buttons close it and then start the picker
        // or the camera through ScanManager.
        AlertDialog.Builder(context)
                .setTitle(R.string.dialog_scan_docs)
                .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(R.string.select_picture) { dialog, _ ->
                    dialog.dismiss()
                    ScanManager.openGallery(context)
                }
                .setPositiveButton(R.string.take_photo) { dialog, _ ->
                    dialog.dismiss()
                    ScanManager.takePicture(context)
                }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new SinImoManager handles each result, using this activity and its contentResolver.
        SinImoManager(this, contentResolver).onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (isShowing) {
            isShowing = false
            fab_save.visibility = View.VISIBLE
            pdfZoomRoot.visibility = View.GONE
        } else {
            // The shared scan state is cleared only when the activity is really left, so the next
            // session starts empty.
            ScanManager.imagesPath.clear()
            ScanManager.mFileTemp = null
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The up arrow acts exactly like back, including closing the zoom overlay first.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun createPdf() {
        // A non-blank uuid_name is reused as the file name; a blank one becomes null, so a random
        // UUID is used.
        val fileName = ScanManager.uuid_name.ifBlank { null } ?: UUID.randomUUID().toString()
        // save is passed as the callback and receives the path of the created PDF.
        CreatingPdf(this, ScanManager.imagesPath, ::save).execute(fileName)
    }

    private fun save(path: String) {
        ScanManager.imagesPath.clear()
        // Reads file_title before it is reset below, so this call must come first.
        ScanManager.postMessage(this, true, ScanManager.file_title, path, true, ScanManager.channelFromExtra, File(path).name)
        ScanManager.file_title = ""
        ScanManager.uuid_name = ""
        // uuid_name and file_title are emptied so the next document gets a fresh title prompt and
        // name.
        finish()
    }

    private fun showTitleDialog() {
        MaterialDialog(this).title(R.string.dialog_new_title)
                .input(getString(R.string.title)) { _, text ->
                    if (!TextUtils.isEmpty(text)) {
                        ScanManager.file_title = text.toString()
                        createPdf()
                    } else {
                        Toast.makeText(this, R.string.pdf_title_empty, Toast.LENGTH_SHORT).show()
                    }
                }.show()
    }

    companion object {
        private const val TAG = "GalleryActivity"

        fun createIntent(context: Context): Intent {
            return Intent(context, GalleryActivity::class.java)
        }
    }
}
