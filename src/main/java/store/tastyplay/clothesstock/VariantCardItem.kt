/*
 * Renders one variant as a full-width card. Every card built by one instance gets the same
 * movement and editing MutableState holders, which are passed on to VariantCardContent with the
 * whole stock.
 */
package store.tastyplay.clothesstock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class VariantCardItem(
    private val items: List<Variant>,
    private val stock: Stock,
    private val movementState: MutableState<Variant?>,
    private val editingState: MutableState<Variant?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be within the bounds of items, or this lookup throws.
        val variant = items[i]
        Card(modifier = Modifier.fillMaxWidth()) {
            VariantCardContent(variant, stock, movementState, editingState)
        }
    }
}
