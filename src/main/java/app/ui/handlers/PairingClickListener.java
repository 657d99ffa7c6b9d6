/*
 * Handles the three click actions of the pairing screen, chosen by the caseId given at
 * construction: 0 closes the activity, 1 opens a manual pairing dialog, and any other value hides
 * one binding view, shows another and refreshes the screen. Case 1 prefills stored receiver host,
 * port and name from SettingsRepository and passes the four input fields to
 * ConnectionDialogListener, which acts when the connect button is pressed. The listener keeps no
 * state of its own beyond the activity and the case number.
 */
package app.ui.handlers;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.evdavio.EvdaVioApp;
import com.evdavio.R;
import com.evdavio.ui.PairingActivity;

import android.support.v4.media.b_2;
import app.control.CameraPreviewController;
import app.logging.SettingsRepository;
import f.k_2;
import app.ml.ke;

public final class PairingClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 and 1 takes the default branch.
     */
    public final int caseId;
    public final PairingActivity activity;

    public PairingClickListener(PairingActivity pairingActivity, int caseId) {
        this.caseId = caseId;
        this.activity = pairingActivity;
    }

    @Override
    public final void onClick(View view) {
        // Stays null unless the application is an EvdaVioApp, and that null is what skips the
        // prefill block below.
        EvdaVioApp evdaVioApp = null;
        PairingActivity pairingActivity = this.activity;
        switch (this.caseId) {
            case 0:
                ke.f("this$0", pairingActivity);
                pairingActivity.finish();
                break;
            case 1:
                ke.f("this$0", pairingActivity);
                // A fresh view is inflated on every click, so each time the dialog opens its
                // fields start over from stored settings rather than from the last typed text.
                View viewInflate = pairingActivity.getLayoutInflater().inflate(R.layout.dialog_manual_pairing, (ViewGroup) null);
                TextInputEditText textInputEditText = (TextInputEditText) viewInflate.findViewById(R.id.inputHost);
                TextInputEditText textInputEditText2 = (TextInputEditText) viewInflate.findViewById(R.id.inputPort);
                // The token field is never prefilled, so it opens empty even when the other fields
                // are loaded from settings.
                TextInputEditText textInputEditText3 = (TextInputEditText) viewInflate.findViewById(R.id.inputToken);
                TextInputEditText textInputEditText4 = (TextInputEditText) viewInflate.findViewById(R.id.inputName);
                Application application = pairingActivity.getApplication();
                // Saved settings can only be prefilled when the application is EvdaVioApp.
                // Otherwise the fields open empty.
                if (application instanceof EvdaVioApp) {
                    evdaVioApp = (EvdaVioApp) application;
                }
                // Prefill the dialog with the saved receiver settings
                if (evdaVioApp != null) {
                    SettingsRepository settings = evdaVioApp.getSettings();
                    textInputEditText.setText(settings.getMcrboxHost());
                    // The port falls back to 8080 when mcrbox_port was never stored, and the int
                    // is shown as text, e.g. 8080 becomes "8080".
                    textInputEditText2.setText(String.valueOf(settings.prefs.getInt("mcrbox_port", 8080)));
                    String mcrboxName = settings.getMcrboxName();
                    // An empty stored name shows the placeholder instead, so when settings are
                    // loaded the name field is not left blank.
                    textInputEditText4.setText(mcrboxName.length() == 0 ? "Example Receiver" : mcrboxName);
                }
                k_2 alertDialogBuilder = new k_2(pairingActivity, R.style.Theme_EvdaVio_Dialog);
                alertDialogBuilder.f(R.string.manual_pairing_title);
                alertDialogBuilder.G.o = viewInflate;
                // The four fields and the activity go to ConnectionDialogListener so it can read
                // what the user typed at the moment connect is pressed.
                alertDialogBuilder.c(R.string.btn_connect, new ConnectionDialogListener(textInputEditText, textInputEditText2, textInputEditText3, textInputEditText4, pairingActivity));
                alertDialogBuilder.b(android.R.string.cancel);
                alertDialogBuilder.h();
                break;
            default:
                ke.f("this$0", pairingActivity);
                b_2 pairingActivityBinding = pairingActivity.binding;
                // binding is read twice, each read with its own null check; a missing binding
                // throws a NullPointerException before either view changes.
                if (pairingActivityBinding == null) {
                    ke.o("binding");
                    throw null;
                }
                pairingActivityBinding.e.setVisibility(View.GONE);
                b_2 pairingActivityBinding2 = pairingActivity.binding;
                if (pairingActivityBinding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                pairingActivityBinding2.h.setVisibility(View.VISIBLE);
                CameraPreviewController cameraPreviewController = pairingActivity.cameraPreview;
                // The camera preview may be absent; only when it is present is its isBinding flag
                // cleared, and that happens before updateUi runs.
                if (cameraPreviewController != null) {
                    cameraPreviewController.isBinding = false;
                }
                pairingActivity.updateUi();
                break;
        }
    }
}
