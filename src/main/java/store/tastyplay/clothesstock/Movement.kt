/*
 * A stock movement records one variant, day, kind, positive quantity, price held as text and a
 * note. It converts to and from JSON, and read checks every field after building the object.
 */
package store.tastyplay.clothesstock

import java.math.BigDecimal
import java.time.LocalDate

import org.json.JSONObject

data class Movement(
    val id: String,
    val variant: String,
    val day: String,
    val kind: String,
    val quantity: Int,
    val price: String,
    val note: String,
) {
    /**
     * Приход and Возврат add to stock and any other kind subtracts, so a Продажа of 3 gives -3.
     */
    fun delta() = if (kind in listOf("Приход", "Возврат")) quantity else -quantity

    fun amount() = BigDecimal(price).multiply(quantity.toBigDecimal())


    fun json() = JSONObject().put("id", id).put("variant", variant).put("day", day)
        .put("kind", kind).put("quantity", quantity).put("price", price).put("note", note)

    companion object {
        fun read(j: JSONObject) = Movement(
            j.getString("id"),
            j.getString("variant"),
            j.getString("day"),
            j.getString("kind"),
            j.getInt("quantity"),
            j.getString("price"),
            j.getString("note"),
        ).also {
            // Only the parse check matters here: a day that is not an ISO date throws.
            LocalDate.parse(it.day)
            require(it.kind in listOf("Приход", "Продажа", "Возврат", "Списание"))
            require(it.quantity in 1..1_000_000)
            require(deskNumber(it.price) != null)
            require(it.note.length <= 1_200)
        }
    }
}
