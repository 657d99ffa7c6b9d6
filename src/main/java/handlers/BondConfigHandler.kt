package handlers

import android.content.Context

/**
 * Hands each scanned bond-config text to [onValue] on the main thread (UiTaskRunnable kind 10);
 * [context] gives that thread's executor.
 */
class BondConfigHandler(
    @JvmField val context: Context,
    @JvmField val onValue: (String) -> Unit,
)
