package json

import org.json.JSONObject

/** org.json's JSONObject under the renamed class the backoffice client uses. */
class SettingsStore : JSONObject {
    constructor() : super()
    constructor(source: String) : super(source)

    /** The name/value pairs, read-only. */
    val map: Map<String, Any?>
        get() = keys().asSequence().associateWith { opt(it) }

    /** optInt with the default first. */
    fun optInt(defaultValue: Int, key: String): Int = optInt(key, defaultValue)

    override fun optJSONObject(key: String): SettingsStore? =
        (opt(key) as? JSONObject)?.let { SettingsStore(it.toString()) }

    companion object {
        @JvmField
        val NULL: Any = JSONObject.NULL
    }
}
