// Stand-in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks (there its
// document handle stays 0, so startPage throws "document is closed!"). Test scope: register it with
// @Config(shadows = [ShadowPdfDocument::class]). Each page is drawn on a white bitmap of the page's size,
// and writeTo writes a real PDF holding every page as an image, with the page's drawn texts as invisible text over it
// (as a real PDF has its text), so that what a page says can be read back.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Sheet>>()
    private var current: Sheet? = null

    /** A page's canvas: draws on its bitmap and keeps each text drawn. */
    private class Sheet(val bitmap: Bitmap) : Canvas(bitmap) {
        val texts = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text; super.drawText(text, x, y, paint) }
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val sheet = Sheet(bitmap).also { current = it }
        val make = PdfDocument.Page::class.java.declaredConstructors.first { it.parameterCount == 2 }.apply { isAccessible = true }
        return make.newInstance(sheet, pageInfo) as PdfDocument.Page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += page.info to checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$dict\n".toByteArray())
            if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { i, (info, sheet) ->
            val bitmap = sheet.bitmap
            val (w, h) = info.pageWidth to info.pageHeight
            val n = 3 + i * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /P ${n + 1} 0 R >> /Font << /F << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> /Contents ${n + 2} 0 R >>")
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val rgb = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> pixels.forEach { p -> z.write(p shr 16); z.write(p shr 8); z.write(p) } } }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size} >>", rgb)
            val texts = sheet.texts.joinToString(" ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj" }
            val draw = "q $w 0 0 $h 0 0 cm /P Do Q BT /F 1 Tf 3 Tr $texts ET".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${draw.size} >>", draw)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
