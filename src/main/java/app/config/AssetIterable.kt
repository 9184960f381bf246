/*
 * Lazily walks the "assets" array of the wrapped JSON, yielding one JSONObject per element.
 */
package app.config

import org.json.JSONObject

class AssetIterable(val json: JSONObject) : Iterable<JSONObject> {

    override fun iterator() = json
        .getJSONArray("assets")
        .let {
            (0 until it.length()).asSequence()
                .map { index ->  it.get(index) as JSONObject }
        }
        .iterator()
}
