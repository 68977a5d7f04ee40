/*
 * Checks the first screen on a fresh book, that is the title and the three seed variants at 5
 * units each, then prints every text node to standard output and saves a picture of the window.
 */
package store.tastyplay.clothesstock

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity on a fresh book, its screen printed and saved as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheSeedBook() {
        rule.onNodeWithText("Склад одежды").assertIsDisplayed()
        listOf("M / Синий", "L / Синий", "M / Белый").forEach { rule.onNodeWithText("$it · 5 шт.").assertIsDisplayed() }
        // The unmerged tree yields each text node separately, so the printed dump lists every
        // piece of text on its own line.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println(texts.joinToString("\n"))
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            // Drawn on the UI thread into a bitmap of the decor view's current size; the PNG goes
            // to target/screen.png under the working directory.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
