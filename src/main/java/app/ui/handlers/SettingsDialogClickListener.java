/*
 * Handles dialog button and list clicks for the settings and streaming screens. The action code
 * picks the branch and fixes what the two untyped fields hold. Action 0 unenrolls the device
 * through the control client and resets its connection, and action 1 checks an entered passcode to
 * enable debug mode. Any other code joins the streamer at the clicked list position.
 */
package app.ui.handlers;

import kotlin.collections.MapsKt;

import java.util.Map;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaria.sdk.StreamerInfo;
import com.evdavio.ui.SettingsActivity;
import com.evdavio.ui.StreamingActivity;

import java.util.List;
import java.util.UUID;

import app.control.ControlConnectionState;
import app.control.WellariaControlClient;
import app.control.RequestMessage;
import runtime.Checks;
import app.logging.SettingsRepository;
import kotlin.text.StringsKt;
import settings.PrefsUtils;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Its runtime type depends on action: control client for 0, text field for 1, streaming
     * activity otherwise.
     */
    public final Object context;
    /**
     * Also typed by action: the settings activity for 0 and 1, or the list of streamers for the
     * default branch.
     */
    public final Object data;

    public SettingsDialogClickListener(Object obj, int i, Object obj2) {
        this.action = i;
        this.context = obj;
        this.data = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                WellariaControlClient wellariaControlClient2 = (WellariaControlClient) this.context;
                SettingsActivity settingsActivity = (SettingsActivity) this.data;
                Checks.checkNotNullParameter("$ctrl", wellariaControlClient2);
                Checks.checkNotNullParameter("this$0", settingsActivity);
                // Replacing register in device.register yields the method name device.unenroll.
                String method = StringsKt.replace("device.register", "register", "unenroll", false);
                Map kind = MapsKt.emptyMap();
                // A random UUID serves as the request id, and the params map is empty.
                String string = UUID.randomUUID().toString();
                Checks.checkNotNullExpressionValue("toString(...)", string);
                wellariaControlClient2.sendMessage(new RequestMessage(string, method, kind));

                // After sending, the client is disconnected and its state forced to IDLE, so the
                // refreshed status text shows it as idle.
                wellariaControlClient2.disconnect(false);
                ControlConnectionState state = ControlConnectionState.IDLE;
                wellariaControlClient2.connectionState.setValue(state);

                settingsActivity.updateStatusText();
                break;

            case 1:
                EditText editText = (EditText) this.context;
                SettingsActivity settingsActivity2 = (SettingsActivity) this.data;
                Checks.checkNotNullParameter("$input", editText);
                Checks.checkNotNullParameter("this$0", settingsActivity2);
                // Only an exact match with the fixed passcode enables debug mode; anything else,
                // including empty input, shows an error toast.
                if (Checks.areEqual(editText.getText().toString(), "0511")) {
                    SettingsRepository settingsRepository = settingsActivity2.settings;
                    if (settingsRepository == null) { Checks.throwUninitializedPropertyAccessException("settings"); throw null; }
                    // Writes the flag into the settings preferences, then refreshes the UI so the
                    // change shows on screen.
                    PrefsUtils.putBoolean(settingsRepository.prefs, "debug_mode_enabled", true);
                    Toast.makeText(settingsActivity2, "Debug mode enabled", Toast.LENGTH_SHORT).show();
                    settingsActivity2.refreshUi();
                } else {
                    Toast.makeText(settingsActivity2, "Incorrect passcode", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                StreamingActivity streamingActivity = (StreamingActivity) this.context;
                List list = (List) this.data;
                Checks.checkNotNullParameter("this$0", streamingActivity);
                Checks.checkNotNullParameter("$streamers", list);
                // The clicked item index i selects the streamer, so it must fall within the list's
                // bounds.
                streamingActivity.joinStreamer((StreamerInfo) list.get(i));
                break;
        }
    }
}
