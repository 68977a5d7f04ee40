/*
 * Describes one export: file name, MIME type, bytes and an after-save callback.
 */
package store.tastyplay.clothesstock

data class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})
