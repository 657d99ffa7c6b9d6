package com.evdavio.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import app.control.BarcodeScannerFactory
import app.control.FunctionConsumer
import com.evdavio.R
import com.evdavio.databinding.ActivityBondConfigScanBinding
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import handlers.BondConfigHandler
import scan.ScanCallback
import ui.DialogOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fills the bonding server settings from a setup QR code (`evdavio://bond?...`): the camera's frames
 * go to the QR scanner, the first code found is read by BondConfigUri; a good one is saved and the
 * screen returns RESULT_OK, a bad one shows the error panel until the user scans again.
 */
class BondConfigScanActivity : DialogOwner() {

    lateinit var binding: ActivityBondConfigScanBinding

    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /** Set while a scanned code is being handled or its error is shown; frames are skipped meanwhile. */
    @Volatile
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBondConfigScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnClose.setOnClickListener { finish() }
        binding.btnRetry.setOnClickListener {
            binding.errorContainer.visibility = View.GONE
            binding.scannerContainer.visibility = View.VISIBLE
            handled = false
        }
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
        }
    }

    private fun startCamera() {
        val handler = BondConfigHandler(this) { raw ->
            if (!handled && !isFinishing) {
                handled = true
                ScanCallback(2, this).invoke(raw)
            }
        }
        val scanner = BarcodeScannerFactory.scannerInitializer.invoke() as BarcodeScanner
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            cameraProvider = provider
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.previewView.surfaceProvider)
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
                    .addOnSuccessListener(FunctionConsumer(1, ScanCallback(3, handler)))
                    .addOnCompleteListener { image.close() }
            }
            try {
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e("BondConfigScan", "Camera binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        cameraProvider?.unbindAll()
        analyzerExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_CAMERA = 1002
    }
}
