package com.evdavio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.camera.view.PreviewView
import app.control.CameraPreviewController
import app.logging.FileLogger
import com.evdavio.R
import com.evdavio.wellaria.BoosterJoinPayload
import ui.DialogOwner

/**
 * The booster's scanner for a streamer's join code: the camera's frames go to the QR scanner; the
 * first code that reads as a [BoosterJoinPayload] is returned (RESULT_OK, extra
 * [EXTRA_PAYLOAD] with the code's text) to the streaming screen, which joins that streamer.
 */
class BoosterScanActivity : DialogOwner(), androidx.lifecycle.w_2 {

    private var cameraPreview: CameraPreviewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booster_scan)
        findViewById<Button>(R.id.btnBoosterScanClose).setOnClickListener { finish() }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, R.string.pairing_camera_denied, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** The camera preview with its QR analyzer, as the pairing screen runs it; only join codes are accepted. */
    private fun startCamera() {
        // Other QR codes (a bond-config link, a pairing code) are not join codes.
        val filter = object : i6.b_2 {
            override fun invoke(p1: Any?): Any = BoosterJoinPayload.from(p1 as String) != null
        }
        val onScanned = object : z1.h_2 {
            override fun invoke(p1: Any?): Any? = deliver(p1 as String)
        }
        val preview = CameraPreviewController(this, filter, onScanned)
        cameraPreview = preview
        preview.bind(this, findViewById<PreviewView>(R.id.boosterScanPreview))
    }

    private fun deliver(raw: String) {
        if (isFinishing) return
        FileLogger.info(TAG, "Booster join code scanned")
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, raw))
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
        private const val TAG = "BoosterScanActivity"
        private const val REQUEST_CAMERA = 1003
        const val EXTRA_PAYLOAD = "booster_join_payload"
    }
}
