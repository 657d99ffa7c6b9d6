package json

import org.json.JSONObject

/** org.json `JSONObject` with an index-set operator, as BoosterJoinPayload uses it. */
class JsonDoc : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    operator fun set(key: String, value: Any?) {
        put(key, value)
    }
}
