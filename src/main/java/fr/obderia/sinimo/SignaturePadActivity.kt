/*
 * Lets the user draw a signature and hands it back as a one-page PDF. The save button takes the
 * pad's bitmap, and saveAsPdf writes it as a PNG scaled to the page's printable width into the
 * temp folder. The file path then returns to the caller under DATA_PATH with RESULT_OK before the
 * activity finishes.
 */
package fr.obderia.sinimo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Image
import com.itextpdf.text.pdf.PdfWriter

import fr.obderia.sinimo.utils.PathFile

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SignaturePadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_signature_pad)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The layout's save button is hidden for SimpleSignFragment; here it saves the signature.
        findViewById<View>(R.id.saveAllBtn).apply {
            visibility = View.VISIBLE
            setOnClickListener { saveSignature(this@SignaturePadActivity, it) }
        }
    }

    fun clear(v: View) {
        findViewById<SignaturePad>(R.id.signaturePad).clear();
    }


    @Throws(DocumentException::class, IOException::class)
    fun saveSignature(context: Context, v: View) {
        val signatureBitmap = findViewById<SignaturePad>(R.id.signaturePad).signatureBitmap
        val path = saveAsPdf(context, signatureBitmap)
        // The caller reads the saved PDF path from this result intent.
        val intent = Intent().putExtra(DATA_PATH, path)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    @Throws(DocumentException::class, IOException::class)
    private fun saveAsPdf(context: Context, bitmap: Bitmap): String {
        val document = Document()
        val sinImoTempFolder = PathFile.getSinImoTempFolder(context)

        // Creates the temp folder and any missing parents before a file is opened inside it.
        val file = File(sinImoTempFolder)
        if (!file.exists())
            file.mkdirs()

        // The millisecond timestamp gives each save its own file name.
        val filename = "signature_${System.currentTimeMillis()}.pdf"
        // The writer must be attached before open so that added content reaches the file.
        PdfWriter.getInstance(document, FileOutputStream(sinImoTempFolder + File.separator + filename));
        document.open()

        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val image = Image.getInstance(stream.toByteArray())

        val margin = 0

        // Fits the image to the printable width. With A4 (595 points wide) and 36-point margins, a
        // 1046-pixel bitmap gives (595 - 36 - 36 - 0) / 1046 * 100 = 50 percent.
        image.scalePercent((((document.pageSize.width - document.leftMargin() - document.rightMargin() - margin) / image.width) * 100))
        image.setAlignment(Element.ALIGN_MIDDLE);
        document.add(image)

        // Closing writes out the page, so the PDF is complete only after this.
        document.close();

        return sinImoTempFolder + File.separator + filename
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // No result is set on this path, so the caller gets RESULT_CANCELED.
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    companion object {
        val DATA_PATH = "SignaturePadActivity_dataPath"

        fun newInstance(context: Context): Intent {
            return Intent(context, SignaturePadActivity::class.java)
        }
    }
}
