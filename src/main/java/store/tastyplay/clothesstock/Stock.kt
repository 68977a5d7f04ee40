/*
 * Holds the catalog: variants and the movements against them. A variant's quantity is derived from
 * its movements and never stored. read parses both arrays through each entry's own read and then
 * runs validate, so any Stock built by read satisfies its rules. json writes schema 1 with both
 * arrays.
 */
package store.tastyplay.clothesstock

import org.json.JSONArray
import org.json.JSONObject

data class Stock(val variants: List<Variant>, val movements: List<Movement>) {
    fun quantity(id: String) = movements.filter { it.variant == id }.sumOf { it.delta().toLong() }

    fun validate() {
        require(variants.size <= 500 && movements.size <= 5_000)
        require(variants.map { it.id }.toSet().size == variants.size)
        require(movements.map { it.id }.toSet().size == movements.size)
        // Variants clash on trimmed, lowercased sku, size and color, so "Tee", " M", "red"
        // duplicates "tee", "m", "RED".
        require(variants.map { listOf(it.sku.trim().lowercase(), it.size.trim().lowercase(), it.color.trim().lowercase()) }.toSet().size == variants.size)
        val knownVariants = variants.map { it.id }.toSet()
        require(movements.all { it.variant in knownVariants })
        // Balances are checked in list order per variant, so a Продажа of 2 before a Приход of 5
        // fails at -2 even though the final total is 3.
        movements.groupBy { it.variant }.forEach { (_, stockMovements) ->
            var balance = 0L
            stockMovements.forEach {
                balance += it.delta()
                require(balance in 0..100_000_000)
            }
        }
    }

    fun json() = JSONObject().put("schema", 1)
        .put("variants", JSONArray().also { array -> variants.forEach { array.put(it.json()) } })
        .put("movements", JSONArray().also { array -> movements.forEach { array.put(it.json()) } })

    companion object {
        fun read(j: JSONObject): Stock {
            val variants = j.getJSONArray("variants")
            val movements = j.getJSONArray("movements")
            // Array sizes are checked before any entry is parsed, so an oversized file is rejected
            // early.
            require(variants.length() <= 500 && movements.length() <= 5_000)
            return Stock((0 until variants.length()).map { Variant.read(variants.getJSONObject(it)) }, (0 until movements.length()).map { Movement.read(movements.getJSONObject(it)) }).also { it.validate() }
        }
    }
}
