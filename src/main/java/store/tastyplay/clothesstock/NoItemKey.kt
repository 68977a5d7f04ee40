package store.tastyplay.clothesstock

// Default content type: no item has one
object NoItemKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?) = null
}
