/*
 * Routes single-argument callbacks by kind, with most kinds handling scanned codes. Barcode lists
 * go through processBarcodes: kind 1 runs each raw value through the CameraPreviewController's
 * onResult filter and hands the first accepted one to the main thread, while other kinds post the
 * first raw value to a BondConfigHandler. String scans go through invoke(String): kind 2 turns a
 * bond setup link into settings, and other kinds build pairing connection info for
 * PairingActivity. The remaining kinds are small helpers: transition-name lookup, element
 * rendering, concatenation, substring, exception-copy checking and releasing a handle.
 */
package scan

import android.app.Activity
import android.net.Uri
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.control.BondConfigUri
import com.google.mlkit.vision.barcode.common.Barcode
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.ui.BondConfigScanActivity
import com.evdavio.ui.PairingActivity
import app.control.CameraPreviewController
import app.control.McrBoxConnectionInfo
import handlers.BondConfigHandler
import kotlin.jvm.internal.Lambda
import sync.ReleaseHandle
import app.tasks.UiTaskRunnable
import java.net.URLDecoder

/**
 * Single-argument callback whose behaviour is selected by [kind]; every variant
 * acts on the captured [target].
 */
class ScanCallback(val kind: Int, val target: Any) :
    Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * The generic entry casts p1 to what each kind expects. Kinds 1 and 3 share processBarcodes,
     * which separates kind 1 from all other kinds, so kind 3 takes its BondConfigHandler branch.
     * Kind 4 reaches the pairing branch of invoke(String). Kind 6 and every unlisted kind release
     * the captured handle.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val entry = p1 as Map.Entry<*, *>
                // True when the entry's view has a transition name contained in the target
                // collection.
                return (target as Collection<*>).contains(ViewCompat.getTransitionName(entry.value as View))
            }

            1 -> { processBarcodes(p1 as List<Barcode>); return Unit }
            2 -> { invoke(p1 as String); return Unit }
            3 -> { processBarcodes(p1 as List<Barcode>); return Unit }
            4 -> { invoke(p1 as String); return Unit }
            // Rendering the collection itself as a placeholder keeps a self-containing collection
            // from recursing when it is printed.
            5 -> return if (p1 === target) "(this Collection)" else p1.toString()
            7 -> {
                val line = p1 as String
                return (target as String) + line
            }

            // IntRange is inclusive at both ends, so 0..2 on "abcd" gives "abc".
            8 -> return (target as CharSequence).substring(p1 as IntRange)
            9 -> {
                val exception = p1 as Throwable
                val kotlinException = target as (Throwable) -> Throwable
                // A copy is only accepted when it keeps the original message; any failure yields null.
                return runCatching {
                    val result = kotlinException(exception)
                    // A copy whose message is "boom" is kept when the original's message is also
                    // "boom". A copy whose message equals the original's toString() is kept too.
                    if ((exception.message == result.message) || (result.message == exception.toString())) result else null
                }.getOrNull()
            }

            else -> {
                (target as ReleaseHandle).release()
                return Unit
            }
        }
    }

    fun invoke(raw: String) {
        when (kind) {
            2 -> {
                val activity = target as BondConfigScanActivity
                Log.i("BondConfigScan", "Bond setup link scanned")
                // A Uri.parse failure becomes an "Invalid URI" IllegalArgumentException. Otherwise
                // the Result from BondConfigUri.parse is passed on unchanged, so both kinds of
                // failure reach the same error view.
                val result: Result<BondConfigUri> = runCatching { Uri.parse(raw) }.fold(
                    onSuccess = { uri -> BondConfigUri.parse(uri) },
                    onFailure = { e -> Result.failure(IllegalArgumentException("Invalid URI", e)) }
                )
                result.fold(
                    onSuccess = { config ->
                        // Haptic feedback is optional; failures are ignored.
                        try {
                            val vibrator = activity.getSystemService("vibrator") as? Vibrator
                            vibrator?.vibrate(100L)
                        } catch (e: Exception) {
                        }
                        val app = activity.application as EvdaVioApp
                        config.applyTo(app.settings)
                        try {
                            // A failing kick is swallowed, so the toast, RESULT_OK and finish
                            // still happen after the settings have been applied.
                            app.controlClient.kick()
                        } catch (e: Throwable) {
                        }
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.bond_scan_success, "${config.server}:${config.port}"),
                            Toast.LENGTH_LONG
                        ).show()
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    },
                    onFailure = { error ->
                        Log.w("BondConfigScan", "Setup link rejected: " + error.message)
                        val message = error.message ?: activity.getString(R.string.bond_scan_error)
                        (activity.binding.errorText as TextView).text = message
                        (activity.binding.scannerContainer as LinearLayout).visibility = View.GONE
                        (activity.binding.errorContainer as LinearLayout).visibility = View.VISIBLE
                    }
                )
            }

            else -> {
                var info: McrBoxConnectionInfo? = null
                if (raw.startsWith("evdavio://connect")) {
                    try {
                        val queryStart = raw.indexOf('?')
                        if (queryStart != -1) {
                            val query = raw.substring(queryStart + 1)
                            val params = query.split('&').associate { pair ->
                                val parts = pair.split('=', limit = 2)
                                parts[0] to URLDecoder.decode(parts[1], "UTF-8")
                            }
                            val host = params["host"]
                            // A non-numeric port parses to null, so no connection info is built.
                            val port = params["port"]?.toIntOrNull()
                            val token = params["token"]
                            if (host != null && port != null && token != null) {
                                info = McrBoxConnectionInfo(host, port, token, params["name"] ?: "Example Venue")
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                val activity = target as PairingActivity
                if (info != null) {
                    activity.connect(info)
                } else {
                    Log.w("PairingActivity", "Pairing QR could not be parsed")
                    Toast.makeText(activity, R.string.pairing_error, Toast.LENGTH_SHORT).show()
                    // Resets the isBinding flag that kind 1 sets when a code is accepted.
                    activity.cameraPreview?.isBinding = false
                }
            }
        }
    }

    fun processBarcodes(list: List<Barcode>) {
        when (kind) {
            1 -> {
                for (barcode in list) {
                    val qrCode = barcode.rawValue ?: continue
                    val rawValue = target as CameraPreviewController
                    // Only the first code the filter accepts is handed on; the break skips the
                    // remaining barcodes.
                    if (rawValue.onResult.invoke(qrCode) as Boolean) {
                        Log.i("QRCodeScanner", "QR code accepted")
                        rawValue.isBinding = true
                        // The accepted value is posted through the controller context's main
                        // executor, so the follow-up work runs on the main thread.
                        ContextCompat.getMainExecutor(rawValue.context).execute(UiTaskRunnable(rawValue, 6, qrCode))
                        break
                    } else {
                        Log.d("QRCodeScanner", "Scanned QR code rejected by filter: $qrCode")
                    }
                }
            }

            else -> {
                // No filter is applied here: the first barcode with a non-null raw value is posted
                // to the handler's main executor, and the rest are ignored.
                for (barcode in list) {
                    val qrCode = barcode.rawValue ?: continue
                    val handler = target as BondConfigHandler
                    ContextCompat.getMainExecutor(handler.context).execute(UiTaskRunnable(handler, 10, qrCode))
                    break
                }
            }
        }
    }
}
