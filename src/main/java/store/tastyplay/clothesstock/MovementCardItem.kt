/*
 * Renders one movement as a full-width card. It looks up the movement's variant in the stock by id
 * and hands both to MovementCardContent.
 */
package store.tastyplay.clothesstock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class MovementCardItem(
    private val items: List<Movement>,
    private val stock: Stock
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be within the bounds of items, or this lookup throws.
        val movement = items[i]
        // Throws NoSuchElementException if the movement's variant is not in the stock
        val variant = stock.variants.first { it.id == movement.variant }
        Card(modifier = Modifier.fillMaxWidth()) {
            MovementCardContent(movement, variant)
        }
    }
}
