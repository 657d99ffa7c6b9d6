package com.evdavio.billing

import android.content.Context
import java.util.UUID

/**
 * Stable per-install customer handle, sent as Play's obfuscated account id and in the backoffice
 * verify body. A random UUID (36 characters, no personal data), kept in the app's preferences.
 */
object CustomerHandle {
    private const val PREFS = "evdavio_customer"
    private const val KEY_HANDLE = "customer_handle"

    fun current(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_HANDLE, null)?.let { return it }
        val handle = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_HANDLE, handle).apply()
        return handle
    }
}
