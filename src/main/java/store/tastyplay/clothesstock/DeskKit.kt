/*
 * Shared helpers for the app's screens: text and number parsing, rouble formatting, small Compose
 * building blocks, and an export path that turns data into CSV or PDF bytes and hands them to the
 * system file picker. A screen builds a DeskOutput and passes it to the function from
 * rememberDeskExporter; the picker's answer writes the bytes and then runs the output's afterSaved
 * hook. deskPdf draws its text onto page bitmaps and writes a small PDF around them by hand,
 * tracking byte offsets for the cross-reference table. DeskAbout uses the exporter for the book
 * copy, which skips the PRO check.
 */
package store.tastyplay.clothesstock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID

/**
 * Each call gives a fresh random UUID in its text form.
 */
fun deskId(): String = UUID.randomUUID().toString()

/**
 * Trims the ends and turns every run of spaces, tabs or line breaks into one space, so "  Синий \t
 * тёмный " becomes "Синий тёмный".
 */
fun deskName(text: String) = text.trim().replace(Regex("\\s+"), " ")

/**
 * A comma counts as the decimal point; blank, negative or unparsable text gives null.
 */
fun deskNumber(text: String): BigDecimal? =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }

/**
 * Roubles as Russian users write them, e.g. 1 100,00 ₽ (groups split by a no-break space).
 */
fun deskMoney(value: BigDecimal): String {
    // Locale.ROOT with both separators set explicitly keeps the output the same whatever the
    // device locale is.
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = '\u00A0'; decimalSeparator = ',' }
    // Rounding HALF_UP to kopecks happens before formatting, so 2.005 gives "2,01 ₽" rather than
    // DecimalFormat's half-even "2,00"; 1100 gives "1 100,00 ₽" with a no-break space.
    return DecimalFormat("#,##0.00", symbols).format(value.setScale(2, RoundingMode.HALF_UP)) + " ₽"
}

/**
 * Used for both the success and the failure messages of the exporter.
 */
fun deskToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

@Composable
fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    // The application context is kept so the remembered book never references the activity itself.
    val context = LocalContext.current.applicationContext
    // Without keys, remember builds the book once per composition, so a different seed passed on a
    // later recomposition is ignored.
    return remember { DeskBook(context, seed) }
}

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        content()
    }
}

@Composable
fun DeskNotice(text: String) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) { Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall) }
}

@Composable
fun DeskAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

/**
 * The dialog does not close itself on submit: callers close it once their save succeeds.
 */
@Composable
fun DeskForm(title: String, dismiss: () -> Unit, submit: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Outside taps and back also go to dismiss; the scrolling column keeps long forms reachable
    // inside the dialog.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = submit, content = saveButtonLabel) },
        dismissButton = { TextButton(onClick = dismiss, content = cancelButtonLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) }
    )
}

@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, number: Boolean = false, lines: Int = 1) {
    // number only switches the keyboard to decimal and filters nothing, so callers still parse the
    // text, for example with deskNumber; lines above 1 give a multi-line field at least that tall.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = lines == 1, minLines = lines
    )
}

/**
 * Returns the export call: a PRO document passes ProUi.guard first, then the user picks where
 * the bytes go. A cancelled choice does nothing.
 */
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    // The activity context serves both the content resolver and the ComponentActivity cast that
    // the PRO guard needs.
    val context = LocalContext.current
    // Holds the output between launching the picker and its answer, because the launcher itself
    // only carries the file name.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val contract = remember {
        // createIntent runs inside launch, so it reads the MIME type from pending, which ask sets
        // just before launching; with nothing pending any type is allowed.
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String) =
                super.createIntent(context, input).setType(pending.value?.mime ?: "*/*")
        }
    }
    val launcher = rememberLauncherForActivityResult(contract) { uri: Uri? ->
        val output = pending.value
        // Cleared before writing, so a later picker answer cannot reuse an output from an earlier
        // request.
        pending.value = null
        // A cancelled picker gives a null uri, and then nothing is written or shown.
        if (uri != null && output != null) {
            val written = runCatching {
                // A null stream from the resolver throws here and, like any write error, leads to
                // the failure toast.
                context.contentResolver.openOutputStream(uri)!!.use { it.write(output.bytes) }
            }.isSuccess
            if (written) {
                // afterSaved runs only once the bytes are written.
                output.afterSaved()
                deskToast(context, "Файл сохранён: " + output.name)
            } else deskToast(context, "Не удалось сохранить файл " + output.name)
        }
    }
    // Rebuilt only when context or launcher change, so callers get the same function across
    // recompositions.
    return remember(context, launcher) {
        { output, pro ->
            val ask = { pending.value = output; launcher.launch(output.name) }
            // For PRO outputs, ask is handed to ProUi.guard instead of being called; other outputs
            // open the picker at once.
            if (pro) ProUi.guard(context as ComponentActivity, output.name, ask) else ask()
        }
    }
}

/**
 * UTF-8 CSV, one line a row; a field holding a comma, a quote or a line break is quoted.
 */
fun deskCsv(rows: List<List<String>>): ByteArray = rows.joinToString("") { row ->
    row.joinToString(",") { field ->
        if (field.any { it in ",\"\r\n" }) "\"" + field.replace("\"", "\"\"") + "\"" else field
    } + "\n"
}.toByteArray(Charsets.UTF_8)

/**
 * An A4 PDF whose pages are drawn on Bitmaps and stored as JPEG images: PdfDocument's native part
 * is not available everywhere (not under Robolectric), Canvas and Bitmap are.
 */
fun deskPdf(title: String, lines: List<String>): ByteArray {
    // Pages are drawn at twice the A4 point size, 1190 × 1684 pixels, so the image stays sharp
    // when scaled back to 595 × 842 points.
    val scale = 2f
    val width = (595 * scale).toInt()
    val height = (842 * scale).toInt()
    // An 80 px margin leaves 1190 - 160 = 1030 px of text width.
    val margin = 40 * scale
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 16 * scale; isFakeBoldText = true }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 10 * scale }
    // 1.5 × 20 px text size gives a 30 px line step.
    val step = paint.textSize * 1.5f
    // A line too wide for the page breaks at its last space that fits, or mid-word without one.
    val wrapped = lines.flatMap { line ->
        val parts = mutableListOf<String>()
        var rest = line
        do {
            // At least one character is taken, so a glyph wider than the page still moves the loop
            // forward; an empty line yields one empty part and stays a blank row.
            var n = paint.breakText(rest, true, width - 2 * margin, null).coerceAtLeast(1)
            // Searching back from index n; a space at index 0 is ignored, which falls back to the
            // mid-word break.
            if (n < rest.length) rest.lastIndexOf(' ', n).takeIf { it > 0 }?.let { n = it + 1 }
            // The space kept at the end of a part is trimmed off here.
            parts += rest.take(n).trimEnd()
            rest = rest.drop(n)
        } while (rest.isNotEmpty())
        parts
    }
    val pages = mutableListOf<Bitmap>()
    lateinit var canvas: Canvas
    var y = 0f
    // canvas and y are shared with the drawing loop below, so every draw goes onto the newest
    // page.
    fun newPage() {
        pages += Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(pages.last()).apply { drawColor(Color.WHITE) }
        y = margin
    }
    newPage()
    // Title baseline at 80 + 32 = 112, then one step to 142 before the first line.
    y += titlePaint.textSize
    canvas.drawText(title, margin, y, titlePaint)
    y += step
    wrapped.forEach { line ->
        if (y + step > height - margin) newPage()
        y += step
        canvas.drawText(line, margin, y, paint)
    }
    // Objects: 1 catalog, 2 page tree, then per page its page, content stream and image.
    val out = ByteArrayOutputStream()
    // offsets[k] is the byte position of object k + 1; begin() numbers objects by count, so the
    // order of begin calls fixes every object number used in references.
    val offsets = mutableListOf<Int>()
    // ISO-8859-1 writes one byte per character, so out.size() is a byte offset; the title and
    // lines exist only as pixels, so Cyrillic text never needs a PDF font.
    fun put(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
    fun begin() { offsets += out.size(); put("${offsets.size} 0 obj\n") }
    put("%PDF-1.4\n")
    begin(); put("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
    // Page i uses objects 3 + 3i (page), 4 + 3i (contents) and 5 + 3i (image); two pages give Kids
    // [3 0 R 6 0 R].
    begin(); put("<< /Type /Pages /Kids [" + pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" } + "] /Count ${pages.size} >>\nendobj\n")
    pages.forEachIndexed { i, bitmap ->
        val page = 3 + 3 * i
        // The JPEG is embedded as is under DCTDecode, and the bitmap is recycled right after to
        // free its pixels before the next page.
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        bitmap.recycle()
        // Scales the image to fill the whole 595 × 842 point page.
        val draw = "q 595 0 0 842 0 0 cm /Im0 Do Q"
        begin(); put("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im0 ${page + 2} 0 R >> >> /Contents ${page + 1} 0 R >>\nendobj\n")
        // draw is ASCII, so its character count is the byte length the stream needs.
        begin(); put("<< /Length ${draw.length} >>\nstream\n$draw\nendstream\nendobj\n")
        begin(); put("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n")
        out.write(jpeg)
        put("\nendstream\nendobj\n")
    }
    val xref = out.size()
    // Each xref entry is exactly 20 bytes including the space before the newline; entry 0 is the
    // free head, hence objects + 1.
    put("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { it.toString().padStart(10, '0') + " 00000 n \n" })
    put("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

/**
 * The «Копия и помощь» tab. The copy is free; a locked book hands over its unreadable original.
 */
@Composable
fun DeskAbout(book: DeskBook, exporter: (DeskOutput, Boolean) -> Unit) {
    // pro is false, so the copy never passes through the PRO guard.
    DeskAction("Сохранить копию книги") {
        exporter(DeskOutput("clothing-stock-copy.json", "application/json", book.backup()), false)
    }
    DeskNotice(
        "Каждый артикул + размер + цвет — отдельный вариант со своим остатком. Остаток считается " +
            "по движениям: приход, продажа, возврат, списание. Движения только добавляются, " +
            "ошибку исправляют встречным движением.\n\nКнига хранится только на этом устройстве. " +
            "Чтобы сохранить её или перенести, сохраните копию в файл."
    )
}
