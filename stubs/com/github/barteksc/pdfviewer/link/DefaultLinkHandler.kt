// Stand-in for AndroidPdfViewer's link handler (see PDFView): the stand-in view shows no links.
package com.github.barteksc.pdfviewer.link

import com.github.barteksc.pdfviewer.PDFView

class DefaultLinkHandler(val pdfView: PDFView)
