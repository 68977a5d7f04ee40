/*
 * Runs the stock jobs through MainActivity on the seed book, three ПРИМЕР-01 variants at 5 units
 * each, and checks both the screen and the book file in filesDir. sellFirst and savedStock are
 * shared helpers that ExportTest also uses. StockRulesTest checks the layer below the screen:
 * movement order in Stock.validate, duplicates on reading, deskNumber parsing and a book file that
 * cannot be parsed.
 */
package store.tastyplay.clothesstock

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Records a Продажа of [quantity] on the first variant (M / Синий) through the movement form. */
fun ComposeTestRule.sellFirst(quantity: String) {
    // The first Движение button belongs to the first listed variant.
    onAllNodesWithText("Движение")[0].performClick()
    onNodeWithText("Продажа").performClick()
    // Replacement clears any text the form already put in the field.
    onNodeWithText("Количество, шт.").performTextReplacement(quantity)
    onNodeWithText("Сохранить").performClick()
    waitForIdle()
}

/**
 * Reads the same file the app writes, so each check sees what was actually stored.
 */
fun savedStock(): Stock = Stock.read(JSONObject(File(ApplicationProvider.getApplicationContext<Context>().filesDir, "desk-book-v1.json").readText()))

@RunWith(RobolectricTestRunner::class)
class StockJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun stockListShowsUnitsAndMoney() {
        rule.onAllNodesWithText("Закупка 500,00 ₽ · Продажа 1\u00A0100,00 ₽").assertCountEquals(3)
        rule.onNodeWithText("L / Синий · 5 шт.").assertIsDisplayed()
    }

    @Test fun addVariantRefusesBlankAndDuplicateThenSaves() {
        rule.onNodeWithText("Добавить размер / цвет").performClick()
        // A blank form is refused and the dialog stays open, since DeskForm leaves closing to the
        // caller.
        rule.onNodeWithText("Сохранить").performClick()
        assertEquals("Заполните артикул, название, размер, цвет и неотрицательные цены", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Вариант одежды").assertIsDisplayed()
        // "m " and "синий" differ from the seed M / Синий only in case and a trailing space, yet
        // the save below is refused as a duplicate.
        listOf("Артикул" to "ПРИМЕР-01", "Название" to "Учебная футболка", "Размер" to "m ", "Цвет" to "синий")
            .forEach { (label, text) -> rule.onNodeWithText(label).performTextInput(text) }
        rule.onNodeWithText("Цена продажи, ₽").performTextReplacement("1200,5")
        rule.onNodeWithText("Сохранить").performClick()
        assertEquals("Проверьте остаток и уникальность артикула, размера и цвета", ShadowToast.getTextOfLatestToast())
        // With a new colour the save succeeds; the size is stored trimmed as "m" with its case
        // kept, and "1200,5" becomes "1200.5".
        rule.onNodeWithText("синий").performTextReplacement("Чёрный")
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("m / Чёрный · 0 шт.").assertIsDisplayed()
        val added = savedStock().variants.last()
        assertEquals(listOf("m", "Чёрный", "1200.5"), listOf(added.size, added.color, added.price))
    }

    @Test fun editSavesNewPriceUnderTheSameId() {
        // The edit keeps the variant's id, so the count stays at 3.
        rule.onAllNodesWithText("Изменить")[0].performClick()
        rule.onNodeWithText("Цена продажи, ₽").performTextReplacement("1250")
        rule.onNodeWithText("Сохранить").performClick()
        rule.onNodeWithText("Закупка 500,00 ₽ · Продажа 1\u00A0250,00 ₽").assertIsDisplayed()
        val variants = savedStock().variants
        assertEquals(3, variants.size)
        assertEquals(listOf("1250"), variants.filter { it.size == "M" && it.color == "Синий" }.map { it.price })
    }

    @Test fun movementSellsStockAndRefusesMoreThanOnHand() {
        rule.sellFirst("9")
        assertEquals("Недостаточно остатка: 5 шт.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Отмена").performClick()
        // The refused sale wrote nothing, and at this point no book file has been saved yet.
        assertFalse(File(rule.activity.filesDir, "desk-book-v1.json").exists())
        rule.sellFirst("2")
        rule.onNodeWithText("M / Синий · 3 шт.").assertIsDisplayed()
        assertEquals(listOf("Приход", "Приход", "Приход", "Продажа"), savedStock().movements.map { it.kind })
    }

    @Test fun matrixShowsColoursSizesAndDash() {
        rule.onNodeWithText("Матрица").performClick()
        rule.onNodeWithText("Синий").assertIsDisplayed()
        rule.onNodeWithText("Белый").assertIsDisplayed()
        // Sizes M and L against colours Синий and Белый give three cells of 5 and one dash for L /
        // Белый, which has no variant.
        rule.onAllNodesWithText("5").assertCountEquals(3)
        rule.onAllNodesWithText("—").assertCountEquals(1)
    }

    @Test fun movementsListCountsAndShowsNewestFirst() {
        rule.sellFirst("2")
        rule.onNodeWithText("Движения").performClick()
        rule.onNodeWithText("4/5000 записей", substring = true).assertIsDisplayed()
        val cards = rule.onAllNodesWithText(" · ПРИМЕР-01 · ", substring = true).fetchSemanticsNodes()
        assertEquals(4, cards.size)
        // The first card is the sale just recorded, so the newest movement comes first.
        assertTrue(cards.first().config[SemanticsProperties.Text].first().text.contains("Продажа"))
    }
}

/** The rules the jobs rest on: Stock validation, deskNumber and a book that cannot be read. */
@RunWith(RobolectricTestRunner::class)
class StockRulesTest {
    /**
     * An empty rule, since only the last test launches an activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val shirt = Variant("v1", "SKU", "Футболка", "M", "Синий", "500", "1100")

    @Test fun validateRefusesSaleBeforeReceiptAndDuplicateVariants() {
        val receipt = Movement("m1", "v1", "2026-01-01", "Приход", 5, "500", "")
        val sale = Movement("m2", "v1", "2026-01-02", "Продажа", 3, "1100", "")
        // A receipt of 5 then a sale of 3 leaves 5 - 3 = 2; the same pair in reverse order fails
        // because the sale comes before any stock.
        assertEquals(2L, Stock(listOf(shirt), listOf(receipt, sale)).also { it.validate() }.quantity("v1"))
        assertTrue(runCatching { Stock(listOf(shirt), listOf(sale, receipt)).validate() }.isFailure)
        val twin = shirt.copy(id = "v2", sku = " sku ", color = "синий")
        // A twin that differs only by spaces around the SKU and by colour case is refused when the
        // book is read back.
        assertTrue(runCatching { Stock.read(Stock(listOf(shirt, twin), emptyList()).json()) }.isFailure)
    }

    @Test fun deskNumberRefusesBlankNegativeAndText() {
        assertEquals(BigDecimal("12.5"), deskNumber(" 12,5 "))
        // "1,2,3" becomes "1.2.3" after the comma swap and does not parse, while "-1" parses but
        // is negative.
        listOf("", "  ", "-1", "abc", "1,2,3").forEach { assertNull(it, deskNumber(it)) }
    }

    @Test fun unreadableBookIsLockedAndKeepsItsBytes() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val raw = "{ not json".toByteArray()
        File(context.filesDir, "desk-book-v1.json").writeBytes(raw)
        ActivityScenario.launch(MainActivity::class.java).use {
            // A second DeskBook on the same file, built while the activity runs, is locked as
            // well.
            val book = DeskBook(context, ::stockSeed)
            assertTrue(book.locked)
            // Saving a locked book fails and leaves the original bytes in the file, the same bytes
            // backup returns.
            assertFalse(book.save(stockSeed()))
            assertTrue(raw.contentEquals(book.backup()))
            assertTrue(raw.contentEquals(File(context.filesDir, "desk-book-v1.json").readBytes()))
            compose.onNodeWithText("Книга не прочитана", substring = true).assertIsDisplayed()
        }
    }
}
