/*
 * When invoked with a JsonBuilder, writes the purchase object under the purchases key and a JSON
 * array under the product key.
 */
package app.stats.jobs

import app.stats.JsonBuilder
import com.pelririx.android.stats.StatsUtils
import org.json.JSONArray
import org.json.JSONObject

class PurchaseJsonBuilder(private val purchase: JSONObject) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            put(StatsUtils.PURCHASES_KEYWORD, purchase)
            put(StatsUtils.PRODUCT_KEYWORD, JSONArray().apply {
                emptyList<JSONObject>().forEach {
                    put(it)
                }
            })
        }
    }
}
