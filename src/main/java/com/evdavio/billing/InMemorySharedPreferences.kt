package com.evdavio.billing

import android.content.SharedPreferences

/**
 * SharedPreferences that live only in this process: the fallback when the encrypted preferences
 * cannot be opened.
 */
class InMemorySharedPreferences : SharedPreferences {
    private val values = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun getAll(): Map<String, *> = synchronized(values) { values.toMap() }
    override fun getString(key: String, defValue: String?): String? = get(key) as? String ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = get(key) as? Set<String> ?: defValues
    override fun getInt(key: String, defValue: Int): Int = get(key) as? Int ?: defValue
    override fun getLong(key: String, defValue: Long): Long = get(key) as? Long ?: defValue
    override fun getFloat(key: String, defValue: Float): Float = get(key) as? Float ?: defValue
    override fun getBoolean(key: String, defValue: Boolean): Boolean = get(key) as? Boolean ?: defValue
    override fun contains(key: String): Boolean = synchronized(values) { values.containsKey(key) }
    override fun edit(): SharedPreferences.Editor = Editor()
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
    }
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun get(key: String): Any? = synchronized(values) { values[key] }

    private inner class Editor : SharedPreferences.Editor {
        private val changes = mutableMapOf<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        override fun putStringSet(key: String, values: Set<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clear = true }
        override fun commit(): Boolean {
            synchronized(values) {
                if (clear) values.clear()
                for ((key, value) in changes) if (value == null) values.remove(key) else values[key] = value
            }
            val snapshot = synchronized(listeners) { listeners.toList() }
            for (key in changes.keys) snapshot.forEach { it.onSharedPreferenceChanged(this@InMemorySharedPreferences, key) }
            return true
        }
        override fun apply() {
            commit()
        }
    }
}
