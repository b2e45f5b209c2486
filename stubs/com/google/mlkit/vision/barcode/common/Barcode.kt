// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common): ML Kit's barcode model
// is Android-native. A code read by the ZXing scanner behind BarcodeScanning.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?, val displayValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
