package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.evdavio.billing.PaidStore;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.PairingActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StudioBoxServer;

/** Studio box pairing (QR and manual), against the studio-box stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
public class StudioBoxPairingTest {
    @Rule public final PaidStore.Pro pro = new PaidStore.Pro();
    private StudioBoxServer box;

    @Before
    public void startBox() throws Exception {
        box = new StudioBoxServer(0, "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() throws Exception {
        EvdaVioApp.instance.getMcrboxClient().disconnect();
        box.close();
        System.clearProperty("evdavio.camera.image");
    }

    static void showQr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(img, "png", file);
        System.setProperty("evdavio.camera.image", file.getAbsolutePath());
    }

    /** Runs the main looper (advancing its clock with real time) until the condition holds. */
    static boolean pump(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static SharedPreferences prefs() {
        return EvdaVioApp.instance.getSettings().prefs;
    }

    /** Main menu (Pro: a purchase) → studio box pairing. */
    private PairingActivity openPairing() {
        pro.subscribe();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPairing).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PairingActivity.class, next).setup().get();
    }

    private boolean registered(int count) throws InterruptedException {
        return pump(() -> box.registrations() >= count, 10_000);
    }

    private void pairManually(PairingActivity activity, String host, String port, String token, String name) {
        activity.findViewById(R.id.btnManualPairing).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputHost)).setText(host);
        ((EditText) dialog.findViewById(R.id.inputPort)).setText(port);
        ((EditText) dialog.findViewById(R.id.inputToken)).setText(token);
        ((EditText) dialog.findViewById(R.id.inputName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningPairingQrSavesBoxAndStartsSession() throws Exception {
        showQr(box.pairingUri("Studio%20A"));
        PairingActivity activity = openPairing();
        activity.findViewById(R.id.btnScanQr).performClick();
        assertTrue(pump(activity::isFinishing, 15_000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("127.0.0.1", prefs().getString("mcrbox_host", null));
        assertEquals(box.port(), prefs().getInt("mcrbox_port", 0));
        assertEquals("secret", prefs().getString("mcrbox_token", null));
        assertEquals("Studio A", prefs().getString("mcrbox_name", null));
        assertTrue(registered(1));
        assertTrue(box.received().get(0).contains("\"token\":\"secret\""));
    }

    @Test
    public void qrOfAnotherKindIsRefusedWithMessage() throws Exception {
        showQr("https://example.com/not-a-box");
        PairingActivity activity = openPairing();
        activity.findViewById(R.id.btnScanQr).performClick();
        assertTrue(pump(() -> ShadowToast.getTextOfLatestToast() != null, 15_000));
        assertEquals(activity.getString(R.string.pairing_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("mcrbox_host"));
        assertFalse(activity.cameraPreview.isBinding);
    }

    @Test
    public void manualPairingConnectsToTypedBox() throws Exception {
        PairingActivity activity = openPairing();
        pairManually(activity, "127.0.0.1", String.valueOf(box.port()), "secret", "Studio B");
        assertTrue(activity.isFinishing());
        assertEquals("Studio B", prefs().getString("mcrbox_name", null));
        assertTrue(registered(1));
    }

    @Test
    public void manualPairingRefusesEmptyHost() throws Exception {
        PairingActivity activity = openPairing();
        pairManually(activity, "  ", String.valueOf(box.port()), "secret", "Studio B");
        assertEquals(activity.getString(R.string.invalid_connection_info), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("mcrbox_host"));
        assertEquals(0, box.connections());
    }
}
