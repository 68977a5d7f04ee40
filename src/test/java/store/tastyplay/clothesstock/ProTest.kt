/*
 * Checks the PRO limit on catalogue size: each test starts MainActivity on a book of 20 variants
 * written beforehand, tries to add one more and watches the guard's toast and offer dialog. One
 * test records a purchase and sees the form open; the other presses the offer's buy button and
 * expects PRO to stay inactive.
 */
package store.tastyplay.clothesstock

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The PRO guard before the 21st variant, and the purchase, on a book of 20 variants. */
@RunWith(RobolectricTestRunner::class)
class ProTest {
    /**
     * An empty rule, because each test launches the activity itself once the book file is in
     * place.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun twentyVariants() {
        val variants = (1..20).map { Variant("v$it", "SKU-$it", "Футболка", "M", "Синий", "500", "1100") }
        // Written before any launch so the app starts from this book; the 20 variants share size
        // and colour and differ only in id and SKU.
        File(context.filesDir, "desk-book-v1.json").writeText(Stock(variants, emptyList()).json().toString())
    }

    private fun addVariant() {
        compose.onNodeWithText("Добавить размер / цвет").performClick()
    }

    @Test fun twentyVariantsNeedPro() { ActivityScenario.launch(MainActivity::class.java).use {
        addVariant()
        assertEquals("Каталог более 20 вариантов — функция PRO", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The guard kept the variant form from opening.
        compose.onNodeWithText("Вариант одежды").assertDoesNotExist()
        // After the purchase, the same button opens the form.
        ProPurchase(context).record("test-purchase")
        addVariant()
        compose.onNodeWithText("Вариант одежды").assertIsDisplayed()
    } }

    @Test fun buyingWithoutBillingServiceLeavesProInactive() { ActivityScenario.launch(MainActivity::class.java).use {
        addVariant()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the purchase attempt finish and post its toast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Покупка PRO сейчас недоступна", ShadowToast.getTextOfLatestToast())
        assertFalse(ProPurchase(context).active())
    } }
}
