/*
 * Maps a stock variant to and from JSON, and read validates each record it parses.
 */
package store.tastyplay.clothesstock

import org.json.JSONObject

data class Variant(val id: String, val sku: String, val name: String, val size: String, val color: String, val cost: String, val price: String) {
  fun json() = JSONObject().put("id", id).put("sku", sku).put("name", name).put("size", size).put("color", color).put("cost", cost).put("price", price)
  companion object {
    fun read(j: JSONObject) = Variant(j.getString("id"), j.getString("sku"), j.getString("name"), j.getString("size"), j.getString("color"), j.getString("cost"), j.getString("price")).also {
      // Throws IllegalArgumentException unless sku, name, size and color are non-blank and at most
      // 120 characters, and deskNumber returns non-null for cost and price; id goes unchecked.
      require(listOf(it.sku,it.name,it.size,it.color).all { s -> s.isNotBlank() && s.length <= 120 } && deskNumber(it.cost) != null && deskNumber(it.price) != null)
    }
  }
}
