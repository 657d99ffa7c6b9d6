/*
 * Shows SettingsActivity's protocol fields for option index i when that option becomes checked.
 * Unchecked events are ignored, so only the newly selected option decides which fields show.
 */
package app.ui.handlers;

import app.options.OptionToggleListener;

import com.evdavio.ui.SettingsActivity;

/**
 * OptionToggleListener implementation in SettingsActivity.
 * Handles protocol selection toggles.
 */
public final class SettingsSelectionListener implements OptionToggleListener {
    public final SettingsActivity activity;

    public SettingsSelectionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOptionToggled(int i, boolean checked) {
        SettingsActivity a = activity;
        if (checked) {
            a.showProtocolFields(i);
        }
    }
}
