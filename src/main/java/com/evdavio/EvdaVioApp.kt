package com.evdavio

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.boot.ByolKeyValidator
import app.boot.ManagedBondingStarter
import app.boot.NetworkStatusLogger
import app.boot.StreamLifecycleObserver
import app.boot.StreamBroadcastLambda
import app.boot.StreamDestinationLambda
import app.boot.WellaRiaErrorLogger
import app.boot.WellaRiaStatusLogger
import app.control.MCRBoxClient
import app.control.McrBoxConnectionInfo
import app.control.WellariaControlClient
import app.logging.FileLogger
import app.logging.SettingsRepository
import com.evdavio.billing.LicenseManager
import com.evdavio.billing.PlayBillingManager
import com.evdavio.billing.SubscriptionManager
import com.evdavio.streaming.DeviceCapabilityScanner
import com.evdavio.wellaria.NetworkRegistry
import com.evdavio.wellaria.WellaRiaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

/**
 * The application: creates the settings, the billing and licence managers, the subscription
 * manager and the bonded-uplink manager, holds them for the screens, services and handlers that
 * reach them through it, and sets going the start-up parts.
 */
class EvdaVioApp : Application() {

    lateinit var settings: SettingsRepository
        private set
    lateinit var licenseManager: LicenseManager
        private set
    lateinit var subscriptionManager: SubscriptionManager
        private set

    /** Remote control by the bonding server. */
    lateinit var controlClient: WellariaControlClient
        private set

    /** Remote control by a paired studio box. */
    lateinit var mcrboxClient: MCRBoxClient
        private set

    /** The device's camera and encoder capabilities, scanned once on first use. */
    val deviceCapabilities: DeviceCapabilityScanner.Capabilities by lazy { DeviceCapabilityScanner.scan(this) }

    /** Work that lives as long as the process. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = SettingsRepository(this)

        FileLogger.logFile = File(filesDir, "evdavio.log")
        FileLogger.enabled = settings.prefs.getBoolean("file_logging_enabled", false)
        FileLogger.writeSessionHeader()

        licenseManager = LicenseManager(this, settings)
        subscriptionManager = SubscriptionManager(this, settings, PlayBillingManager(this), licenseManager)
        subscriptionManager.initialize()

        val wellaRia = WellaRiaManager.getInstance(this)
        wellaRia.initialize()
        @Suppress("UNCHECKED_CAST")
        wellaRia.onStatusChange = WellaRiaStatusLogger.INSTANCE as (WellaRiaManager.WellaRiaStatus) -> Unit
        @Suppress("UNCHECKED_CAST")
        wellaRia.onError = WellaRiaErrorLogger.INSTANCE as (String) -> Unit
        NetworkRegistry.addListener(this, NetworkStatusLogger())

        // Built after WellaRiaManager.initialize(), which sets the SDK's certificate trust.
        controlClient = WellariaControlClient(this, settings)
        @Suppress("UNCHECKED_CAST")
        controlClient.onStreamStart = StreamBroadcastLambda(this, 1) as () -> Unit
        @Suppress("UNCHECKED_CAST")
        controlClient.onStreamStop = StreamBroadcastLambda(this, 2) as () -> Unit
        controlClient.start()

        mcrboxClient = MCRBoxClient(this)
        mcrboxClient.onStartStreamRequested = StreamBroadcastLambda(this, 0)
        mcrboxClient.onStopStreamRequested = StreamBroadcastLambda(this, 2)
        mcrboxClient.onStreamConfigChange = StreamDestinationLambda(0, this)
        if (settings.isMcrboxConfigured) {
            mcrboxClient.connect(McrBoxConnectionInfo(settings.mcrboxHost, settings.prefs.getInt("mcrbox_port", 8080), settings.prefs.getString("mcrbox_token", "")!!, settings.mcrboxName))
        }

        appScope.launch { ManagedBondingStarter(this@EvdaVioApp).start() }
        ProcessLifecycleOwner.get().lifecycle.addObserver(StreamLifecycleObserver(this))

        if (licenseManager.hasStoredKey()) {
            appScope.launch { ByolKeyValidator(this@EvdaVioApp).validate() }
        }
        FileLogger.info(TAG, "Application started")
    }

    /** Points the bonded uplink at the managed bonding credential, when there is one. */
    fun startWellaRia() {
        val credential = subscriptionManager.managedBonding.value ?: return
        WellaRiaManager.getInstance(this).configureFull(
            serverHost = credential.serverHost,
            serverPort = credential.serverPort,
            apiKey = credential.apiKey,
        )
    }

    /** Logs the licence state after a re-validation. */
    fun refreshLicenseState() {
        FileLogger.info(TAG, "Licence: ${licenseManager.getStatusMessage()}")
    }

    companion object {
        private const val TAG = "EvdaVioApp"

        lateinit var instance: EvdaVioApp
    }
}
