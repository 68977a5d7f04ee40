/*
 * Holds reusable row contents that draw the edit and movement captions on each variant card's
 * buttons.
 */
package store.tastyplay.clothesstock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val movementButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Движение")
}

internal val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить")
}
