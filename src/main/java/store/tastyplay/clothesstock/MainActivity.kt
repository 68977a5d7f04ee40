package store.tastyplay.clothesstock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Подготовка средств Android до первого кадра. Сам UI живёт в Compose, а
 * Activity остаётся маленьким входом приложения.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before setContent so ProUi is ready before the first frame is drawn.
        ProUi.install(this)
        setContent { ProShell { StockApp() } }
    }
}
