/*
 * Maps a list index to the content type of the item at that position.
 */
package store.tastyplay.clothesstock

class ItemContentType(private val contentType: Any?.() -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(i: Int) = contentType(items[i])
}
