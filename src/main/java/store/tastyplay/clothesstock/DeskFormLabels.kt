/*
 * Holds reusable row contents that draw the save and cancel captions on form buttons.
 */
package store.tastyplay.clothesstock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
}
