/*
 * Maps a list index to the non-null key computed from the item there.
 */
package store.tastyplay.clothesstock

class ItemKey(private val key: Any?.() -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
