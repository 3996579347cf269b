/*
 * JSONObject subclass filled through lambdas, with putNested building and attaching a child object
 * under a key.
 */
package app.stats

import org.json.JSONObject

class JsonBuilder() : JSONObject() {

  constructor(init: (JsonBuilder) -> Unit) : this() {
    init(this)
  }

  fun putNested(block: (JsonBuilder) -> Unit, key: String) {

    val nested = JsonBuilder()
    block(nested)

    put(key, nested)
  }
}
