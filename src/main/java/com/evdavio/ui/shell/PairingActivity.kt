package com.evdavio.ui

import ui.DialogOwner

/**
 * Placeholder until the pairing screen (PairingActivity.kt) can come into the build: its QR scanner
 * runs through app.tasks.UiTaskRunnable, which waits for the streaming and bonded-upload screens.
 */
class PairingActivity : DialogOwner()
