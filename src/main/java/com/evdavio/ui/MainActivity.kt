package com.evdavio.ui

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.control.DeploymentConfig
import app.logging.FileLogger
import app.ui.handlers.CurrentTierCollector
import app.ui.handlers.MainActivityReceiver
import app.ui.handlers.MainMenuClickListener
import app.ui.handlers.MainSessionLoader
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.billing.ProUpgradeDialog
import com.evdavio.billing.SubscriptionTier
import kotlinx.coroutines.launch
import ui.DialogOwner

/**
 * Main menu: stream, settings, bonded upload, record + upload and studio-box pairing, with the
 * subscription tier badge.
 */
class MainActivity : DialogOwner() {

    val app: EvdaVioApp
        get() = application as EvdaVioApp

    /** What the streaming screen needs before it can open. */
    @JvmField
    val requiredPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @JvmField
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { !it }) {
            Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show()
        }
    }

    private val restrictionsReceiver = MainActivityReceiver(this, 0)
    private val startStreamReceiver = MainActivityReceiver(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        listOf(R.id.btnStartStream, R.id.btnSettings, R.id.btnBondedUpload, R.id.btnRecordUpload, R.id.btnSettingsIcon, R.id.btnPairing)
            .forEachIndexed { action, id -> findViewById<Button>(id).setOnClickListener(MainMenuClickListener(this, action)) }
        findViewById<Button>(R.id.btnUpgrade).setOnClickListener { ProUpgradeDialog.show(this) }

        registerReceiver(restrictionsReceiver, IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED), RECEIVER_NOT_EXPORTED)
        registerReceiver(startStreamReceiver, IntentFilter("com.evdavio.action.MCRBOX_START_STREAM"), RECEIVER_NOT_EXPORTED)

        lifecycleScope.launch { CurrentTierCollector(this@MainActivity)() }
        refreshBondedState(false)
    }

    override fun onDestroy() {
        unregisterReceiver(restrictionsReceiver)
        unregisterReceiver(startStreamReceiver)
        super.onDestroy()
    }

    fun openStreamingScreen() {
        startActivity(Intent(this, StreamingActivity::class.java))
    }

    /** Reads the managed (MDM) configuration again and applies it. */
    fun refreshBondedState(force: Boolean) {
        lifecycleScope.launch { MainSessionLoader(this@MainActivity, force)() }
    }

    /**
     * Applies a managed configuration: the bonding server and its API key, the record-upload
     * storage provider, and with auto record-upload the Record + Upload screen in deployment mode
     * (dimmed, controls locked as configured). Without an API key (none given, or the enrolment
     * token refused) nothing is applied.
     */
    fun applyDeploymentConfig(config: DeploymentConfig, force: Boolean) {
        if (config.wellariaApiKey.isBlank()) {
            FileLogger.warn("MainActivity", "Managed configuration not applied: no API key")
            Toast.makeText(this, R.string.mdm_no_api_key, Toast.LENGTH_LONG).show()
            return
        }
        val settings = app.settings
        config.serverHost?.let { settings.setWellariaServerMode("manual"); settings.setWellariaServerHost(it) }
        config.serverPort?.let { settings.setWellariaServerPort(it) }
        config.apiPort?.let { settings.prefs.edit().putInt("wellaria_api_port", it).apply() }
        settings.setWellariaApiKey(config.wellariaApiKey)
        getSharedPreferences("bonded_upload_v2", MODE_PRIVATE).edit()
            .putString("storageProvider", config.storageProvider.wireName).apply()
        FileLogger.info("MainActivity", "Managed configuration applied (server=${config.serverHost}, force=$force)")
        // The control channel re-checks its server and key.
        app.controlClient.kick()

        if (config.autoRecordUpload) {
            // Same gate as the main menu's Record + Upload entry.
            if (!app.subscriptionManager.isProUser) {
                ProUpgradeDialog.show(this)
                return
            }
            startActivity(Intent(this, RecordUploadActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("deployment_mode", true)
                putExtra("headless_mode", config.dimScreen)
                putExtra("lock_controls", config.lockControls)
            })
        }
    }

    fun updateTierBadge() {
        val badge = findViewById<TextView>(R.id.tierBadge)
        val tier = app.subscriptionManager.currentTier.value
        badge.setText(
            when (tier) {
                SubscriptionTier.FREE -> R.string.tier_free
                SubscriptionTier.PRO_PLAY_STORE -> R.string.tier_pro_play
                SubscriptionTier.PRO_API_KEY -> R.string.tier_pro_key
            }
        )
        badge.setBackgroundResource(if (tier == SubscriptionTier.FREE) R.color.tier_free else R.color.tier_pro)
    }

    /** The upgrade offer shows only to free users. */
    fun updateProVisibility() {
        findViewById<View>(R.id.btnUpgrade).visibility =
            if (app.subscriptionManager.isProUser) View.GONE else View.VISIBLE
    }
}
