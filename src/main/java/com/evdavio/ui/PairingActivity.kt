package com.evdavio.ui

import ui.DialogOwner

/** Placeholder until this screen is built; reachable from the main menu. */
class PairingActivity : DialogOwner()
