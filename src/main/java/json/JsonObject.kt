package json

import org.json.JSONObject

/** org.json's JSONObject under the renamed class the licence client uses. */
class JsonObject : JSONObject {
    constructor() : super()
    constructor(source: String) : super(source)

    fun addProperty(key: String, value: Any?) {
        put(key, value)
    }

    fun optJsonObject(key: String): JsonObject? = (opt(key) as? JSONObject)?.let { JsonObject(it.toString()) }
}
