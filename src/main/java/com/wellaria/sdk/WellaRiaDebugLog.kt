package com.wellaria.sdk

/** Global switch for [sdkDebug] output. */
object WellaRiaDebugLog {
  /**
   * Volatile so a toggle from any thread is seen by logging threads without locking.
   */
  @Volatile var enabled = false
}
