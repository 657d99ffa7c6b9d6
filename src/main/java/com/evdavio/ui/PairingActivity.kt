package com.evdavio.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import android.support.v4.media.b_2
import app.control.CameraPreviewController
import app.control.McrBoxConnectionInfo
import app.ui.handlers.PairingClickListener
import com.evdavio.EvdaVioApp
import com.evdavio.R
import scan.ScanCallback
import ui.DialogOwner

/**
 * Pairs the app with a studio box: by scanning the box's `evdavio://connect?...` QR code, or by
 * typing its host, port, token and name. The pairing is saved and the box's control session
 * started.
 */
class PairingActivity : DialogOwner(), androidx.lifecycle.w_2 {

    @JvmField
    var binding: b_2? = null

    /** The camera preview and QR scanner, made when the scanner panel is first shown. */
    @JvmField
    var cameraPreview: CameraPreviewController? = null

    private val app: EvdaVioApp
        get() = application as EvdaVioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = b_2.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        binding.btnClose.setOnClickListener(PairingClickListener(this, 0))
        binding.btnManualPairing.setOnClickListener(PairingClickListener(this, 1))
        binding.btnScanQr.setOnClickListener(PairingClickListener(this, 2))
        updateUi()
    }

    /** Shows the saved pairing, and starts the scanner once its panel is shown. */
    fun updateUi() {
        val binding = binding ?: return
        val settings = app.settings
        binding.statusText.text = if (settings.isMcrboxConfigured) {
            getString(R.string.pairing_paired, settings.mcrboxName, settings.mcrboxHost, settings.prefs.getInt("mcrbox_port", 8080))
        } else {
            getString(R.string.pairing_not_paired)
        }
        if (binding.h.visibility == View.VISIBLE && cameraPreview == null) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startScanner(binding)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
            }
        }
    }

    private fun startScanner(binding: b_2) {
        val filter = object : i6.b_2 {
            override fun invoke(p1: Any?): Any = (p1 as String).isNotBlank()
        }
        val onScanned = object : z1.h_2 {
            override fun invoke(p1: Any?): Any? = ScanCallback(4, this@PairingActivity).invoke(p1)
        }
        val preview = CameraPreviewController(this, filter, onScanned)
        cameraPreview = preview
        preview.bind(this, binding.previewView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateUi()
        } else {
            Toast.makeText(this, R.string.pairing_camera_denied, Toast.LENGTH_SHORT).show()
        }
    }

    /** Saves the pairing and starts the studio box's control session with it. */
    fun connect(info: McrBoxConnectionInfo) {
        app.settings.prefs.edit()
            .putBoolean("mcrbox_enabled", true)
            .putString("mcrbox_host", info.host)
            .putInt("mcrbox_port", info.port)
            .putString("mcrbox_token", info.token)
            .putString("mcrbox_name", info.name)
            .apply()
        val client = app.mcrboxClient
        client.disconnect()
        client.connect(info)
        Toast.makeText(this, getString(R.string.pairing_connecting, info.name), Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        cameraPreview?.let { preview ->
            preview.cameraProvider?.provider?.unbindAll()
            preview.executor.shutdown()
        }
        super.onDestroy()
    }

    companion object {
        const val REQUEST_CODE = 1001
    }
}
