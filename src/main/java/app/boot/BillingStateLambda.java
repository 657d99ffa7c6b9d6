/*
 * Reacts to a new value by updating one app component, chosen by kind: a managed credential change
 * kicks the control client and may start WellaRia, a tier change refreshes two MainActivity
 * indicators, and a connection state change refreshes the SettingsActivity status text. The
 * target's runtime class must match the kind, or the casts in b fail.
 */
package app.boot;

import android.content.ContextWrapper;

import com.evdavio.EvdaVioApp;
import com.evdavio.billing.ManagedBondingCredential;
import com.evdavio.billing.SubscriptionTier;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.SettingsActivity;

import app.control.ControlConnectionState;
import app.logging.FileLogger;

import kotlin.Unit;

// Tier / managed-credential / connection-state UI updaters
public final class BillingStateLambda implements i7.b_2 {
    /**
     * Selects the branch in b and fixes how target and the incoming value are cast; being final,
     * it never changes after construction.
     */
    public final int kind;
    public final ContextWrapper target;

    /**
     * kind 0 needs an EvdaVioApp target, 1 a MainActivity, and any other value a
     * SettingsActivity.
     */
    public BillingStateLambda(ContextWrapper target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final Object b(Object value, o6.e_2 continuation) {
        Unit unit = Unit.INSTANCE;
        int n = this.kind;
        ContextWrapper target = this.target;
        switch (n) {
            case 0: {
                ManagedBondingCredential credential = (ManagedBondingCredential)value;
                String serverHost = "<none>";
                if (credential != null && (serverHost = credential.getServerHost()) == null) {
                    serverHost = "<none>";
                }
                FileLogger.info("EvdaVioApp", "Managed bonding changed (host=" + serverHost + ") \u2192 kicking control client");
                EvdaVioApp app = (EvdaVioApp)target;
                app.getControlClient().kick();
                // WellaRia starts only when a credential is present and billing allows it.
                // Clearing the credential only kicks the client.
                if (!(credential == null || !app.getSubscriptionManager().canUseWellaRia())) {
                    app.startWellaRia();
                }
                return unit;
            }
            case 1: {
                SubscriptionTier tier = (SubscriptionTier)value;
                ((MainActivity)target).updateTierBadge();
                ((MainActivity)target).updateProVisibility();
                return unit;
            }
        }
        // Reached for every kind other than 0 and 1, since those two cases each return inside the
        // switch.
        ControlConnectionState state = (ControlConnectionState)value;
        ((SettingsActivity)target).updateStatusText();
        return unit;
    }
}
