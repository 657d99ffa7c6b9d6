package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.logging.SettingsRepository;
import com.evdavio.streaming.TransportMode;
import com.evdavio.ui.BondConfigScanActivity;
import com.evdavio.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Bond-config QR scan: the scanner screen fills the bonding server settings from a setup QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BondConfigScanTest {

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void clearCamera() {
        System.clearProperty("evdavio.camera.image");
    }

    @Test
    public void scanningBondQrFillsServerSettings() throws Exception {
        StudioBoxPairingTest.showQr("evdavio://bond?host=127.0.0.1&port=28001&api_key=KEY-123&api_port=9&label=Lab");
        // Main menu → Settings → scan.
        com.evdavio.ui.MainActivity main = Robolectric.buildActivity(com.evdavio.ui.MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity opened = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        opened.binding.btnWellariaScanQr.performClick();
        android.content.Intent scanIntent = shadowOf(opened).getNextStartedActivity();
        assertEquals(BondConfigScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        BondConfigScanActivity scan = Robolectric.buildActivity(BondConfigScanActivity.class, scanIntent).setup().get();
        assertTrue(StudioBoxPairingTest.pump(scan::isFinishing, 15_000));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        SettingsRepository settings = EvdaVioApp.instance.getSettings();
        assertEquals(TransportMode.WELLARIA, settings.getTransportMode());
        assertEquals(9, settings.prefs.getInt("wellaria_api_port", 0));
        SettingsActivity shown = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("127.0.0.1", shown.binding.inputWellariaServerHost.getText().toString());
        assertEquals("28001", shown.binding.inputWellariaServerPort.getText().toString());
        assertEquals("KEY-123", shown.binding.inputWellariaApiKey.getText().toString());
    }

    @Test
    public void qrThatIsNoBondConfigShowsErrorAndChangesNothing() throws Exception {
        StudioBoxPairingTest.showQr("evdavio://connect?host=10.1.1.1&port=8080&token=t&name=Box");
        String hostBefore = EvdaVioApp.instance.getSettings().getWellariaServerHost();
        BondConfigScanActivity scan = Robolectric.buildActivity(BondConfigScanActivity.class).setup().get();
        assertTrue(StudioBoxPairingTest.pump(() -> scan.binding.errorContainer.getVisibility() == View.VISIBLE, 15_000));
        assertEquals(View.GONE, scan.binding.scannerContainer.getVisibility());
        assertEquals("Not a bond setup link", ((TextView) scan.binding.errorText).getText().toString());
        assertEquals(hostBefore, EvdaVioApp.instance.getSettings().getWellariaServerHost());
        assertTrue(!scan.isFinishing());
    }
}
