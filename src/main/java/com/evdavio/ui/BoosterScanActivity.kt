package com.evdavio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.logging.FileLogger
import com.evdavio.R
import com.evdavio.wellaria.BoosterJoinPayload
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import ui.DialogOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The booster's scanner for a streamer's join code: the camera's frames go to the QR scanner; the
 * first code that reads as a [BoosterJoinPayload] is returned (RESULT_OK, extra
 * [EXTRA_PAYLOAD] with the code's text) to the streaming screen, which joins that streamer.
 */
class BoosterScanActivity : DialogOwner() {

    private lateinit var previewView: PreviewView
    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /** Set once a join code was found; later frames are skipped. */
    @Volatile
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booster_scan)
        previewView = findViewById(R.id.boosterScanPreview)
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

    private fun startCamera() {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            cameraProvider = provider
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analyzerExecutor) { image ->
                val frame = image.image
                if (handled || frame == null) {
                    image.close()
                    return@setAnalyzer
                }
                scanner.process(InputImage.fromMediaImage(frame, 0))
                    .addOnSuccessListener { codes ->
                        // Other QR codes (a bond-config link, a pairing code) are not join codes.
                        val raw = codes.mapNotNull { it.rawValue }.firstOrNull { BoosterJoinPayload.from(it) != null }
                        if (raw != null) runOnUiThread { deliver(raw) }
                    }
                    .addOnCompleteListener { image.close() }
            }
            try {
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e(TAG, "Camera binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun deliver(raw: String) {
        if (handled || isFinishing) return
        handled = true
        FileLogger.info(TAG, "Booster join code scanned")
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, raw))
        finish()
    }

    override fun onDestroy() {
        cameraProvider?.unbindAll()
        analyzerExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BoosterScanActivity"
        private const val REQUEST_CAMERA = 1003
        const val EXTRA_PAYLOAD = "booster_join_payload"
    }
}
