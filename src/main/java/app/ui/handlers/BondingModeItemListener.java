/*
 * Handles a tap in the bonding-mode list. It shows the chosen entry's description, maps the
 * entry's label to a BondingMode, pushes that mode to the running manager, and saves the label in
 * preferences.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.wellaria.sdk.BondingMode;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import app.logging.SettingsRepository;
import app.ml.RuntimeChecks;

/**
 * Applies the bonding mode picked from the list to the live WellaRiaManager and saves the choice.
 */
public final class BondingModeItemListener implements AdapterView.OnItemClickListener {
    public final StreamingActivity activity;
    public final WellaRiaManager bondingManager;
    public final SettingsRepository settings;

    public BondingModeItemListener(StreamingActivity streamingActivity, WellaRiaManager wellaRiaManager, SettingsRepository settingsRepository) {
        this.activity = streamingActivity;
        this.bondingManager = wellaRiaManager;
        this.settings = settingsRepository;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        StreamingActivity streamingActivity = this.activity;
        RuntimeChecks.checkParameter("this$0", streamingActivity);
        WellaRiaManager wellaRiaManager = this.bondingManager;
        RuntimeChecks.checkParameter("$wellaRiaManager", wellaRiaManager);
        SettingsRepository settingsRepository = this.settings;
        RuntimeChecks.checkParameter("$settings", settingsRepository);
        // The tapped position indexes bondingModes directly, so the adapter must list entries in
        // the same order. A position outside the list throws before anything changes.
        BondingModeSelection bondingModeSelection = streamingActivity.bondingModes.get(i);
        CameraScreenBinding cameraScreenBinding = streamingActivity.binding;
        if (cameraScreenBinding == null) {
            RuntimeChecks.throwUninitialized("binding");
            throw null;
        }
        // The hint text changes before the mode is applied, so it updates even if a later step
        // throws.
        cameraScreenBinding.presetHintText.setText(bondingModeSelection.description);
        // TURBO is the fallback. Any label not matched below, such as "Turbo" or an unknown
        // string, leaves TURBO. Matching is exact and case-sensitive, so "round robin" also gives
        // TURBO.
        BondingMode bondingMode = BondingMode.TURBO;
        // The switch is on a String, so a null value would throw NullPointerException here, after
        // the hint has already changed.
        switch (bondingModeSelection.value) {
            case "Hitless Merge":
                bondingMode = BondingMode.HITLESS_MERGE;
                break;
            case "Redundant":
                bondingMode = BondingMode.REDUNDANT;
                break;
            case "Smart Balance":
                bondingMode = BondingMode.SMART_BALANCE;
                break;
            case "Round Robin":
                bondingMode = BondingMode.ROUND_ROBIN;
                break;
            case "Weighted":
                bondingMode = BondingMode.WEIGHTED;
                break;
            case "WiFi Preferred":
                bondingMode = BondingMode.WIFI_PREFERRED;
                break;
        }
        // The mode is applied live first, then the raw label (not the enum) is stored under
        // wellaria_bonding_mode. apply() updates the in-memory preferences at once and writes to
        // disk in the background.
        wellaRiaManager.setBondingMode(bondingMode);
        settingsRepository.prefs.edit().putString("wellaria_bonding_mode", bondingModeSelection.value).apply();
        Log.i("StreamingActivity", "Bonding mode changed live: " + bondingModeSelection.value);
    }
}
