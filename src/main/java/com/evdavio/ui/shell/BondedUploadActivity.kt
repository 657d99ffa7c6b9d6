package com.evdavio.ui

import ui.DialogOwner

/** Placeholder until the bonded upload screen (BondedUploadActivity.kt) is built. */
class BondedUploadActivity : DialogOwner()
