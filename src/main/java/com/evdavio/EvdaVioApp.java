package com.evdavio;

import android.app.Application;

import com.evdavio.billing.LicenseManager;
import com.evdavio.billing.PlayBillingManager;
import com.evdavio.billing.SubscriptionManager;
import com.evdavio.streaming.DeviceCapabilityScanner;

import java.io.File;

import app.logging.FileLogger;
import app.logging.SettingsRepository;

/**
 * The application: creates the settings, the billing and licence managers and the subscription
 * manager, and holds them for the screens, services and handlers that reach them through it.
 */
public final class EvdaVioApp extends Application {
    private static final String TAG = "EvdaVioApp";

    public static EvdaVioApp instance;

    private SettingsRepository settings;
    private LicenseManager licenseManager;
    private PlayBillingManager playBillingManager;
    private SubscriptionManager subscriptionManager;
    private DeviceCapabilityScanner.Capabilities deviceCapabilities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new SettingsRepository(this);

        FileLogger.logFile = new File(getFilesDir(), "evdavio.log");
        FileLogger.enabled = settings.prefs.getBoolean("file_logging_enabled", false);
        FileLogger.writeSessionHeader();
        FileLogger.info(TAG, "Application started");

        licenseManager = new LicenseManager(this, settings);
        playBillingManager = new PlayBillingManager(this);
        subscriptionManager = new SubscriptionManager(this, settings, playBillingManager, licenseManager);
        subscriptionManager.initialize();
    }

    public SettingsRepository getSettings() {
        return settings;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    /** The device's camera and encoder capabilities, scanned once on first use. */
    public synchronized DeviceCapabilityScanner.Capabilities getDeviceCapabilities() {
        if (deviceCapabilities == null) deviceCapabilities = DeviceCapabilityScanner.INSTANCE.scan(this);
        return deviceCapabilities;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /** Logs the licence state after a re-validation. */
    public void refreshLicenseState() {
        FileLogger.info(TAG, "Licence: " + licenseManager.getStatusMessage());
    }
}
