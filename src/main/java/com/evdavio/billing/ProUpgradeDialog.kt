/*
 * Builds and shows a modal dialog that offers a monthly or yearly subscription, or entry of a
 * license key instead. Each subscription button starts a purchase flow through the subscription
 * manager and closes the dialog. The license key section stays hidden until toggled. Validation
 * runs in a coroutine, refreshes the tier, then reports the outcome in a status line and closes
 * the dialog shortly after a success. All state lives in the views, which the click listeners
 * capture.
 */
package com.evdavio.billing

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.evdavio.R
import core.ActivityScopes
import core.ServiceLocator
import app.logging.SettingsRepository
import kotlinx.coroutines.launch
import textutil.StringUtils
import ui.DialogOwner

object ProUpgradeDialog {

    /**
     * Shows the Pro upgrade dialog.
     * @param activity the Activity context
     * @param onKeyLayoutVisible optional callback invoked when the license key section is revealed
     */
    fun show(activity: DialogOwner, onKeyLayoutVisible: (() -> Unit)? = null) {
        val subscriptionManager = ServiceLocator.get().subscriptionManager()
        // The license manager comes from the subscription manager, so the `refreshTier()` call
        // after validation works on the same pair of objects.
        val licenseManager = subscriptionManager.licenseManager
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_upgrade_pro)
        // A transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val displayMetrics = activity.resources.displayMetrics
        // The width is 90% of the screen, so a 1080 px wide display gives 972 px. The height wraps
        // the content.
        val dialogWidth = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        // --- Free trial banner ---
        val textFreeTrial = dialog.findViewById<TextView>(R.id.textFreeTrial)
        // The trial banner appears only when a trial exists, with the trial period filled into the
        // string. Otherwise it takes no space.
        if (subscriptionManager.hasFreeTrial()) {
            textFreeTrial.text = activity.getString(
                R.string.upgrade_free_trial,
                subscriptionManager.getFreeTrialPeriod()
            )
            textFreeTrial.visibility = View.VISIBLE
        } else {
            textFreeTrial.visibility = View.GONE
        }

        // --- Subscription buttons ---
        val btnMonthly = dialog.findViewById<MaterialButton>(R.id.btnSubscribeMonthly)
        btnMonthly.text = activity.getString(R.string.upgrade_subscribe_monthly, subscriptionManager.getFormattedMonthlyPrice())
        btnMonthly.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog closes right after the flow starts. The purchase result is handled
                // outside this dialog.
                subscriptionManager.launchSubscriptionFlow(activity, "evdavio_pro_monthly")
                dialog.dismiss()
            }
        })

        val btnYearly = dialog.findViewById<MaterialButton>(R.id.btnSubscribeYearly)
        btnYearly.text = activity.getString(R.string.upgrade_subscribe_yearly, subscriptionManager.getFormattedYearlyPrice())
        btnYearly.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                subscriptionManager.launchSubscriptionFlow(activity, "evdavio_pro_yearly")
                dialog.dismiss()
            }
        })

        // --- License key section (toggle) ---
        val btnLicenseKey = dialog.findViewById<TextView>(R.id.btnLicenseKey)
        val licenseKeyContainer = dialog.findViewById<LinearLayout>(R.id.licenseKeyContainer)
        val inputLicenseKey = dialog.findViewById<TextInputEditText>(R.id.inputLicenseKey)
        val btnValidateKey = dialog.findViewById<MaterialButton>(R.id.btnValidateKey)
        val textLicenseStatus = dialog.findViewById<TextView>(R.id.textLicenseStatus)

        btnLicenseKey.setOnClickListener {
            // The current visibility decides the direction of the toggle. `onKeyLayoutVisible`
            // fires on every reveal, never on hide.
            if (licenseKeyContainer.visibility == View.GONE) {
                licenseKeyContainer.visibility = View.VISIBLE
                btnLicenseKey.text = activity.getString(R.string.btn_back)
                onKeyLayoutVisible?.invoke()
            } else {
                licenseKeyContainer.visibility = View.GONE
                btnLicenseKey.text = activity.getString(R.string.upgrade_have_license)
            }
        }

        btnValidateKey.setOnClickListener {
            ServiceLocator.get().prepare()
            val rawKey = inputLicenseKey.getText()?.toString()
            // A null field is treated as empty text before sanitizing.
            val key = SettingsRepository.sanitize(rawKey ?: "")

            // Update the field with sanitized value
            if (key != inputLicenseKey.getText()?.toString()) {
                // The field is rewritten only when sanitizing changed the text, and the cursor
                // moves to the end. An unchanged field keeps the user's cursor.
                inputLicenseKey.setText(key)
                inputLicenseKey.setSelection(key.length)
            }

            if (StringUtils.isInvalid(key)) {
                textLicenseStatus.text = activity.getString(R.string.license_key_invalid)
                textLicenseStatus.setTextColor(android.graphics.Color.parseColor("#FF6B6B"))
                textLicenseStatus.visibility = View.VISIBLE
                // An early return leaves the button enabled and launches no validation.
                return@setOnClickListener
            }

            // Disable button during validation
            btnValidateKey.setEnabled(false)
            // The button is disabled so that a second validation can't start while one is pending.
            // It is re-enabled below whatever the result.
            btnValidateKey.setText(activity.getString(R.string.license_key_validating))
            textLicenseStatus.visibility = View.GONE

            val scope = ActivityScopes.scopeFor(activity)
            scope.launch {
                val result = licenseManager.validateKey(key)

                // The tier is refreshed for every outcome, before the UI is updated.
                subscriptionManager.refreshTier()

                // The button and label are restored first, then the status line is filled in by
                // result type.
                btnValidateKey.setEnabled(true)
                btnValidateKey.setText(activity.getString(R.string.license_key_validate))
                textLicenseStatus.visibility = View.VISIBLE

                when (result) {
                    is LicenseManager.ValidationResult.Success -> {
                        textLicenseStatus.text = activity.getString(R.string.license_key_valid)
                        textLicenseStatus.setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                        // The dialog closes 1.5 seconds after a success. The check skips dismissal
                        // if the activity is ending or the user already closed the dialog.
                        textLicenseStatus.postDelayed({
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                if (dialog.isShowing) dialog.dismiss()
                            }
                        }, 1500L)
                    }
                    is LicenseManager.ValidationResult.Failed -> {
                        // Failure and device-bound results show the message carried by the result
                        // unchanged.
                        textLicenseStatus.text = result.message
                        textLicenseStatus.setTextColor(android.graphics.Color.parseColor("#FF6B6B"))
                    }
                    is LicenseManager.ValidationResult.DeviceBound -> {
                        textLicenseStatus.text = result.message
                        textLicenseStatus.setTextColor(android.graphics.Color.parseColor("#FF6B6B"))
                    }
                    is LicenseManager.ValidationResult.NetworkError -> {
                        // A network error shows a fixed string in its own color, distinct from the
                        // failure color.
                        textLicenseStatus.text = activity.getString(R.string.license_key_network_error)
                        textLicenseStatus.setTextColor(android.graphics.Color.parseColor("#FFA726"))
                    }
                }
            }
        }

        // All listeners are attached before the dialog is shown.
        dialog.show()
    }
}
