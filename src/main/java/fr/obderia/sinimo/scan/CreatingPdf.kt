package fr.obderia.sinimo.scan

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import com.kaopiz.kprogresshud.KProgressHUD
import fr.obderia.sinimo.R
import fr.obderia.sinimo.utils.PathFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * The first execute argument is the output file name. Entries in images are file paths, each added
 * on its own page and then deleted. onCreated receives the resulting path on the main thread, and
 * is not called when the PDF can't be written.
 */
class CreatingPdf(val context: Context, var images:List<String>, var onCreated:(String) ->Unit): AsyncTask<String, String, String?>() {
    private val TAG = "CreatingPdf"
    private var image:Image? =null
    private var dialog: KProgressHUD = KProgressHUD(context).setLabel(context.getString(R.string.please_wait)).setDetailsLabel(context.getString(R.string.creating_pdf))

    override fun onPreExecute() {
        super.onPreExecute()
        dialog.show()
    }

    override fun doInBackground(vararg strings: String): String? {
        val directory = File(PathFile.getSinImoFilesFolder(context))

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // Toasts need the UI thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Error on creating application folder", Toast.LENGTH_SHORT).show() }
                return null;
            }
        }
        var fileName = PathFile.getSinImoFilesFolder(context)+ File.separator +strings[0]
        // ".pdf" is appended only when missing, e.g. "scan" becomes "<folder>/scan.pdf".
        if(!fileName.endsWith(".pdf")) fileName+=".pdf"

        val document = Document()
        // Every image is fitted to the Document's default page size.
        val documentSize = document.pageSize

        try {
            PdfWriter.getInstance(document, FileOutputStream(fileName))
            document.open()

            for (i in images.indices) {
                var file = File(images[i])
                addImage(file, documentSize, document, i)
            }
            if(document.isOpen) document.close()
        }catch (e:FileNotFoundException){
            if(document.isOpen) document.close()
            return null
        } catch (e:DocumentException){
            e.printStackTrace()
            if(document.isOpen) document.close()
            return null
        }catch (e:IOException){
            e.printStackTrace()
            if(document.isOpen) document.close()
            return null
        }
        // The isOpen check avoids a second close.
        if(document.isOpen) document.close()

        // The source images are deleted once the PDF is written. A failure returns null and keeps
        // them, so the PDF can be made again.
        images.forEach {
            val file = File(it)

            if(file.exists()){
                file.delete()
            }
        }
        return fileName
    }

    private fun addImage(file: File,documentRect: Rectangle,document: Document, position:Int) {
        // The bitmap is decoded only to read its pixel size. iText loads the image again from the
        // path.
        var bitmapOriginal = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(file))
        this.image = Image.getInstance(images[position])

        when {
            //image bigger than document rectangle
            bitmapOriginal.width > documentRect.width || bitmapOriginal.height > documentRect.height -> {

                var newWidth = documentRect.width
                var newHeight = documentRect.height

                // The side that overflows by the larger ratio is fitted, and the other is scaled by
                // the same ratio. E.g. a 1190x842 image on a 595x842 page gives 595x421.
                if (bitmapOriginal.width / documentRect.width > bitmapOriginal.height / documentRect.height) {
                    newHeight = bitmapOriginal.height / (bitmapOriginal.width / documentRect.width)
                } else {
                    newWidth = bitmapOriginal.width / (bitmapOriginal.height / documentRect.height)
                }

                this.image?.scaleAbsolute(newWidth, newHeight)
            }
            //image fits in the document rectangle but is not smaller on both sides
            !(bitmapOriginal.width < documentRect.width && bitmapOriginal.height < documentRect.height) -> this.image?.scaleAbsolute(bitmapOriginal.width.toFloat(), bitmapOriginal.height.toFloat())
        }
        // Centres the image, e.g. 595x421 on 595x842 is placed at (0, 210.5).
        this.image?.setAbsolutePosition(documentRect.width / 2F - (image?.scaledWidth ?: 0F) / 2F, documentRect.height / 2F - (image?.scaledHeight ?: 0F) / 2F)
        this.image?.border =  Rectangle.BOX
        this.image?.borderWidth = 0F
        document.add(this.image)
        document.newPage()
    }

    override fun onPostExecute(path: String?) {
        super.onPostExecute(path)
        if (path != null) onCreated(path)
        dialog.dismiss()
    }
}
