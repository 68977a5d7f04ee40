/*
 * Drives each export through MainActivity: a button click starts the CreateDocument request, the
 * test checks its title and MIME type, answers with a file in the cache directory and reads back
 * the bytes. PRO exports are tried without a purchase, where no picker starts, and with one
 * recorded before the Отчёты tab opens. Report totals and the JSON copy are checked after a sale
 * of 2 units.
 */
package store.tastyplay.clothesstock

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Отчёты exports and the copy, each answered like a user picking a file in CreateDocument. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun saveAs(label: String, name: String, mime: String): ByteArray {
        rule.onNodeWithText(label).performClick()
        // The exporter's launch appears as the next activity started for result, with EXTRA_TITLE
        // from the output name and the type from the overridden createIntent.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(listOf(name, mime), listOf(started.intent.getStringExtra(Intent.EXTRA_TITLE), started.intent.type))
        val file = File(rule.activity.cacheDir, name)
        // Delivered on the UI thread like a real picker answer; the app writes into this file
        // through the content resolver.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
        assertEquals("Файл сохранён: $name", ShadowToast.getTextOfLatestToast())
        return file.readBytes()
    }

    private fun reportsWithPro() {
        // Recorded before the tab opens, so its PRO checks already see the purchase.
        ProPurchase(rule.activity).record("test-purchase")
        rule.onNodeWithText("Отчёты").performClick()
    }

    @Test fun unpaidReportShowsOfferAndAsksForNoFile() {
        rule.onNodeWithText("Отчёты").performClick()
        rule.onNodeWithText("Остатки CSV · PRO").performClick()
        assertEquals("clothing-inventory.csv — функция PRO", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }

    @Test fun stockCsvHasHeaderAndARowPerVariant() {
        reportsWithPro()
        val lines = saveAs("Остатки CSV · PRO", "clothing-inventory.csv", "text/csv").toString(Charsets.UTF_8).lines()
        assertEquals("Артикул,Название,Размер,Цвет,Остаток шт,Закупка RUB,Цена RUB", lines[0])
        assertEquals("ПРИМЕР-01,Учебная футболка,L,Синий,5,500,1100", lines[2])
        // Three variant rows follow the header, and the last row's newline leaves one empty string
        // after them.
        assertEquals(listOf(""), lines.drop(4))
    }

    @Test fun movementsCsvHasARowPerMovement() {
        reportsWithPro()
        // trimEnd drops the final newline, leaving the header and the three seed receipts.
        val lines = saveAs("Все движения CSV · PRO", "clothing-movements.csv", "text/csv").toString(Charsets.UTF_8).trimEnd().lines()
        assertEquals(4, lines.size)
        assertTrue(lines[3], lines[3].endsWith(",Приход,ПРИМЕР-01,M,Белый,5,500,Учебный остаток — данные вымышлены"))
    }

    @Test fun inventoryPdfIsAPdfWithAPage() {
        reportsWithPro()
        val pdf = saveAs("Инвентаризация PDF · PRO", "clothing-inventory.pdf", "application/pdf").toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Type /Page ") && pdf.endsWith("%%EOF\n"))
    }

    @Test fun reportTotalsFollowASale() {
        rule.sellFirst("2")
        rule.onNodeWithText("Отчёты").performClick()
        // Selling 2 of the 15 seed units leaves 13, worth 13 × 500 = 6 500,00 ₽, with sales of 2 ×
        // 1100 = 2 200,00 ₽.
        rule.onNodeWithText("Вариантов: 3\nОстаток: 13 шт.\nСтоимость по текущей закупочной цене: 6\u00A0500,00 ₽\n" +
            "Продажи минус возвраты: 2\u00A0200,00 ₽").assertIsDisplayed()
    }

    @Test fun unpaidCopyHoldsTheBook() {
        rule.sellFirst("2")
        rule.onNodeWithText("Копия и помощь").performScrollTo().performClick()
        val copy = saveAs("Сохранить копию книги", "clothing-stock-copy.json", "application/json")
        val book = File(rule.activity.filesDir, "desk-book-v1.json").readText()
        // Both texts are parsed and printed again, so only their content has to match, not their
        // formatting.
        assertEquals(JSONObject(book).toString(), JSONObject(copy.toString(Charsets.UTF_8)).toString())
    }
}
