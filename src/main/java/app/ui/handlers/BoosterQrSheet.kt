/*
 * Shows a QR code in a bottom sheet, or an error message if any step fails. The code encodes a
 * BoosterJoinPayload built from this device's WiFi address and the stored server settings. A runs
 * its checks in order: WiFi address, then settings, then bitmap generation. The first failure
 * calls showError and returns, so later steps never run. Both outcomes are logged through
 * FileLogger under the same tag.
 */
package app.ui.handlers

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.logging.FileLogger
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.wellaria.BoosterJoinPayload
import com.evdavio.wellaria.NetworkRegistry
import com.wellaria.sdk.WiFiControlChannel
import z3.j_2

class BoosterQrSheet : j_2() {

    /**
     * Inflates the sheet layout with attachToRoot false, so the group only supplies layout
     * parameters and the view is returned unattached.
     */
    override fun r(
        inflater: LayoutInflater,
        group: ViewGroup?
    ): View = inflater.inflate(R.layout.bottom_sheet_booster_qr, group, false)

    override fun J(): Int = R.style.Theme_Material3_Dark_BottomSheetDialog

    override fun A(view: View) {
        val qrImage = view.findViewById<ImageView>(R.id.qrCodeImage)
        val errorText = view.findViewById<TextView>(R.id.qrErrorText)
        val progress = view.findViewById<ProgressBar>(R.id.qrProgress)
        // The progress bar starts hidden, and no path in A makes it visible again.
        progress.visibility = View.GONE
        val instructions = view.findViewById<TextView>(R.id.qrInstructions)

        // Check WiFi connectivity
        val wifiIp = NetworkRegistry.getWifiIpAddress()
        // A null address and an empty address are both treated as having no WiFi link.
        if (wifiIp.isNullOrEmpty()) {
            showError(qrImage, errorText, instructions, "Not connected to WiFi.\nConnect to a local network and try again.")
            return
        }

        // Load server settings
        val context = D().application as? EvdaVioApp
        val repo = context?.settings
        // Null covers both an application that is not EvdaVioApp and a null settings
        // repository.
        if (repo == null) {
            showError(qrImage, errorText, instructions, "Failed to load settings.")
            return
        }

        val payload = BoosterJoinPayload(
            1,
            Build.MODEL,
            wifiIp,
            WiFiControlChannel.DEFAULT_CONTROL_PORT,
            repo.getWellariaServerHost(),
            repo.getWellariaServerPort(),
            repo.getWellariaApiKey(),
        )

        // A null bitmap is the generation failure checked here, and it goes to the same error
        // display as the earlier checks.
        val bitmap = payload.generateQRCode()
        if (bitmap != null) {
            qrImage.setImageBitmap(bitmap)
            qrImage.visibility = View.VISIBLE
            errorText.visibility = View.GONE
            progress.visibility = View.GONE
            instructions.visibility = View.VISIBLE
            // The log records the local address and the server endpoint but not the API key, which
            // goes into the QR payload.
            FileLogger.info("BoosterQRSheet", "QR generated: host=$wifiIp, server=${repo.getWellariaServerHost()}:${repo.getWellariaServerPort()}")
        } else {
            showError(qrImage, errorText, instructions, "Failed to generate QR code.")
        }
    }

    private fun showError(
        qrImage: ImageView,
        errorText: TextView,
        instructions: TextView,
        message: String
    ) {
        // Hides the image and the instructions but leaves the progress bar alone, since A has
        // already hidden it.
        qrImage.visibility = View.GONE
        instructions.visibility = View.GONE
        errorText.text = message
        errorText.visibility = View.VISIBLE
        FileLogger.error("BoosterQRSheet", message)
    }
}
