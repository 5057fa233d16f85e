/*
 * Checks QRCodeGenerator both ways. A generated bitmap's pixels go through RGBLuminanceSource and
 * HybridBinarizer to MultiFormatReader, which must return the original text. An oversized input
 * yields null instead of a bitmap.
 */
package com.brivaza.bfandroid

import com.brivaza.bfcommon.qrcode.QRCodeGenerator
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QR code generation: the bitmap decodes back to its text; a text too long for a QR code gives null. */
@RunWith(RobolectricTestRunner::class)
class QRCodeTest {

    @Test
    fun codeDecodesBackToItsText() {
        val text = "https://localhost/auth/app?device_guid=1234"
        val bitmap = QRCodeGenerator.generateQRCode(text)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(text, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun textTooLongGivesNull() {
        // Lowercase text needs byte mode, where the largest QR code holds 2953 bytes, so 3000
        // characters cannot fit.
        assertNull(QRCodeGenerator.generateQRCode("x".repeat(3000)))
    }
}
