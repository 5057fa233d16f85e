/*
 * Renders text as a QR code into a new ARGB bitmap with ZXing's writer, copying each matrix cell
 * to a black or white pixel; an encoding failure is logged and gives null.
 */
package com.brivaza.bfcommon.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

object QRCodeGenerator {
    fun generateQRCode(
        text: String,
        width: Int = 512,
        height: Int = 512
    ): Bitmap? {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val writer = MultiFormatWriter()
        try {
            // The matrix is requested at the bitmap's own width and height, so the loops below can
            // map each cell to exactly one pixel.
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // A set cell becomes black and a clear cell white.
                    bitmap.setPixel(x, y, if (bitMatrix[x,y]) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: WriterException) {
            Log.d("QRCodeGenerator", "generateQRCode: ${e.message}")
            return null
        }


        return bitmap
    }
}
