/*
 * Debug logging gated by the global WellaRiaDebugLog.enabled switch.
 */
@file:JvmName("WellaRiaDebugLogKt")

package com.wellaria.sdk

import android.util.Log

inline fun sdkDebug(tag: String, message: () -> String) {
  if (WellaRiaDebugLog.enabled) Log.i(tag, "[DEBUG] " + message())
}
