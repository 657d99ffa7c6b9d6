/*
 * Writes each reported WiFi and cellular availability pair to the app log at debug level, with no
 * other effect.
 */
package app.boot;

import com.evdavio.wellaria.NetworkRegistry;

import app.logging.FileLogger;

// Debug-level logging of network availability changes
public final class NetworkStatusLogger implements NetworkRegistry.NetworkStatusListener {
    @Override public final void onNetworkStatusChanged(boolean wifi, boolean cellular) {
        FileLogger.debug("EvdaVioApp", "Network status: WiFi=" + wifi + ", Cellular=" + cellular);
    }
}
