/*
 * Handles a tap on an entry in the settings screen's server list. It looks up the tapped option by
 * position in the shared options list and shows that option's description. It shows the manual
 * host and port container only for the "custom" entry, and copies host and port into the input
 * fields for fixed servers. The activity's binding is read at each use, so it must be set before
 * any click arrives.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import app.camera.ui.ActivitySettingsBinding;
import app.ml.RuntimeChecks;
import app.refs.ServerListState;
import kotlin.text.StringsKt;
import com.evdavio.wellaria.ServerDiscoveryManager;
import com.evdavio.ui.SettingsActivity;

import java.util.List;

public final class ServerOptionClickListener implements AdapterView.OnItemClickListener {
    public final SettingsActivity activity;
    public final ServerListState serverOptions;

    public ServerOptionClickListener(SettingsActivity settingsActivity, ServerListState serverListState) {
        this.serverOptions = serverListState;
        this.activity = settingsActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        ServerListState serverListState = this.serverOptions;
        // The list is read again on every click; a position that is not inside the current list
        // does nothing.
        if (position < ((List) serverListState.options).size()) {
            ServerDiscoveryManager.ServerOption serverOption = (ServerDiscoveryManager.ServerOption) ((List) serverListState.options).get(position);
            SettingsActivity settingsActivity = this.activity;
            // The result is unused; the call only dereferences settingsActivity, so a null
            // activity throws here before any view is touched.
            settingsActivity.getClass();
            // The id is compared exactly and case-sensitively, so only the id "custom" opens the
            // manual fields.
            boolean isCustom = RuntimeChecks.areEqual(serverOption.getId(), "custom");
            ActivitySettingsBinding activitySettingsBinding = settingsActivity.binding;
            if (activitySettingsBinding == null) {
                RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            activitySettingsBinding.textWellariaServerDescription.setText(serverOption.getDescription());
            ActivitySettingsBinding activitySettingsBinding2 = settingsActivity.binding;
            if (activitySettingsBinding2 == null) {
                RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // GONE removes the container from layout entirely, and whatever text it held is left
            // as it was.
            activitySettingsBinding2.wellariaManualServerContainer.setVisibility(isCustom ? View.VISIBLE : View.GONE);
            // fixed servers fill in their host and port; custom, auto and region entries do not
            if (!isCustom && !RuntimeChecks.areEqual(serverOption.getId(), "auto") && !StringsKt.startsWith(serverOption.getId(), "region:", false) && serverOption.getHost() != null) {
                ActivitySettingsBinding activitySettingsBinding3 = settingsActivity.binding;
                if (activitySettingsBinding3 == null) {
                    RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // For example, an option with a host and port 9000 fills the port field with the
                // text "9000" through String.valueOf.
                activitySettingsBinding3.inputWellariaServerHost.setText(serverOption.getHost());
                ActivitySettingsBinding activitySettingsBinding4 = settingsActivity.binding;
                if (activitySettingsBinding4 != null) {
                    activitySettingsBinding4.inputWellariaServerPort.setText(String.valueOf(serverOption.getPort()));
                } else {
                    RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
        }
    }
}
