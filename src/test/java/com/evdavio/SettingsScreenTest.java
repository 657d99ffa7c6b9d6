package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.camera.ui.ActivitySettingsBinding;
import app.logging.FileLogger;
import app.ui.handlers.OutputProtocol;
import com.evdavio.streaming.TransportMode;
import com.evdavio.ui.SettingsActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DiscoveryServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void savedSettingsShowAgainAfterRestart() {
        SettingsActivity activity = open();
        ActivitySettingsBinding b = activity.binding;
        b.radioSrt.performClick();
        b.inputSrtHost.setText("10.0.0.7");
        b.inputSrtPort.setText("9100");
        b.inputStreamId.setText("cam1");
        b.sliderVideoBitrate.setValue(8000f);
        b.inputResolution.setText("720p", false);
        b.inputBitDepth.setText("10-bit", false);
        b.btnSave.performClick();
        assertTrue(activity.isFinishing());

        ActivitySettingsBinding again = open().binding;
        assertTrue(again.radioSrt.isChecked());
        assertEquals("10.0.0.7", text(again.inputSrtHost));
        assertEquals("9100", text(again.inputSrtPort));
        assertEquals("cam1", text(again.inputStreamId));
        assertEquals(8000f, again.sliderVideoBitrate.getValue(), 0f);
        assertEquals("8000 kbps", text(again.textVideoBitrateValue));
        assertEquals("720p", text(again.inputResolution));
        assertEquals(TransportMode.SRT, EvdaVioApp.instance.getSettings().getTransportMode());
        // Saving again untouched keeps the stored 10-bit depth.
        assertEquals("10-bit", text(again.inputBitDepth));
        again.btnSave.performClick();
        assertEquals(10, EvdaVioApp.instance.getSettings().prefs.getInt("encoder_bit_depth", 8));
    }

    @Test
    public void proTransportMeetsTheGateForFreeUser() {
        SettingsActivity activity = open();
        ActivitySettingsBinding b = activity.binding;
        b.radioRtmp.performClick();
        assertEquals(View.VISIBLE, b.layoutRtmpSettings.getVisibility());

        b.transportOptionWellaRia.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertNotNull(dialog.findViewById(R.id.btnSubscribeMonthly));
        assertFalse(b.radioWellaRia.isChecked());
        assertTrue(b.radioRtmp.isChecked());
        assertEquals(TransportMode.RTMP, activity.getSelectedTransport());
    }

    private static List<String> entries(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    @Test
    public void serverPickerListsRegionsFromDiscoveryAndCustomShowsManualFields() throws Exception {
        try (DiscoveryServer discovery = new DiscoveryServer(0)) {
            System.setProperty("DISCOVERY_URL_OVERRIDE", discovery.baseUrl());
            SettingsActivity activity = open();
            ActivitySettingsBinding b = activity.binding;
            for (int i = 0; i < 100 && b.spinnerWellariaServer.getAdapter() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            List<String> names = entries(b.spinnerWellariaServer.getAdapter());
            assertEquals(List.of("Auto (Nearest Region)", "US West (2 healthy)", "Europe Central (1 healthy)", "Custom Server (BYOL)"), names);

            b.spinnerWellariaServer.performCompletion();
            b.spinnerWellariaServer.getOnItemClickListener().onItemClick(null, null, 3, 3);
            assertEquals(View.VISIBLE, b.wellariaManualServerContainer.getVisibility());
            assertEquals("Use your own bonding server with your ob_* API key", text(b.textWellariaServerDescription));

            // Debug mode adds direct pins to the healthy servers only.
            EvdaVioApp.instance.getSettings().prefs.edit().putBoolean("debug_mode_enabled", true).apply();
            b.spinnerWellariaServer.performClick();
            names = entries(b.spinnerWellariaServer.getAdapter());
            assertEquals(6, names.size());
            b.spinnerWellariaServer.getOnItemClickListener().onItemClick(null, null, 5, 5);
            assertEquals("127.0.0.2", text(b.inputWellariaServerHost));
            assertEquals("28001", text(b.inputWellariaServerPort));
        } finally {
            System.clearProperty("DISCOVERY_URL_OVERRIDE");
        }
    }

    @Test
    public void pastedSrtUrlFillsTheDestinationFields() {
        SettingsActivity activity = open();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "srt://203.0.113.5:7001?streamid=live/cam&passphrase=secret123&latency=1200"));
        activity.importFromClipboard(OutputProtocol.DIRECT);
        ActivitySettingsBinding b = activity.binding;
        assertEquals("203.0.113.5", text(b.inputSrtHost));
        assertEquals("7001", text(b.inputSrtPort));
        assertEquals("live/cam", text(b.inputStreamId));
        assertEquals("secret123", text(b.inputPassphrase));
        assertEquals(1200f, b.sliderSrtLatency.getValue(), 0f);
        assertTrue(b.radioSrt.isChecked());
    }

    @Test
    public void fileLoggingSwitchWritesTheLogFile() throws Exception {
        SettingsActivity activity = open();
        activity.binding.switchFileLogging.performClick();
        assertTrue(FileLogger.enabled);
        assertTrue(EvdaVioApp.instance.getSettings().prefs.getBoolean("file_logging_enabled", false));
        FileLogger.info("Test", "hello log");
        FileLogger.executor.submit(() -> { }).get();
        String log = new String(Files.readAllBytes(FileLogger.logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("I/Settings: File logging enabled by user"));
        assertTrue(log.contains("I/Test: hello log"));

        // Opening Settings again shows the switch on and logs no new session (only the server picker's fetches).
        open();
        assertTrue(open().binding.switchFileLogging.isChecked());
        FileLogger.executor.submit(() -> { }).get();
        String added = new String(Files.readAllBytes(FileLogger.logFile.toPath()), StandardCharsets.UTF_8).substring(log.length());
        assertFalse(added, added.contains("NEW SESSION") || added.contains("/Settings:"));

        activity.binding.switchFileLogging.performClick();
        assertFalse(FileLogger.enabled);
    }

    @Test
    public void remoteControlStatusFollowsTheSetting() {
        SettingsActivity activity = open();
        EvdaVioApp.instance.getSettings().prefs.edit().putBoolean("wellaria_remote_control_enabled", false).apply();
        activity.updateStatusText();
        assertEquals("Off", text(activity.binding.textWellariaRemoteControlStatus));
        EvdaVioApp.instance.getSettings().prefs.edit().putBoolean("wellaria_remote_control_enabled", true).apply();
        activity.updateStatusText();
        assertEquals("Not connected", text(activity.binding.textWellariaRemoteControlStatus));
    }

    @Test
    public void presetAndMergeBufferChoicesReachTheStoredSettings() {
        // Without a hardware HEVC encoder only debug mode offers the HEVC presets.
        assertFalse(entries(open().binding.spinnerVideoPreset.getAdapter()).toString().contains("HEVC"));
        EvdaVioApp.instance.getSettings().prefs.edit().putBoolean("debug_mode_enabled", true).apply();
        SettingsActivity activity = open();
        ActivitySettingsBinding b = activity.binding;
        int hevc = -1;
        for (int i = 0; i < b.spinnerVideoPreset.getAdapter().getCount(); i++) {
            if (String.valueOf(b.spinnerVideoPreset.getAdapter().getItem(i)).contains("HEVC")) hevc = i;
        }
        assertTrue(hevc >= 0);
        b.spinnerVideoPreset.getOnItemClickListener().onItemClick(null, null, hevc, hevc);
        assertEquals("HEVC (H.265)", text(b.spinnerVideoCodec));
        b.spinnerMergeBuffer.getOnItemClickListener().onItemClick(null, null, 3, 3);
        assertEquals("1s buffer. For paths with moderate RTT differences.", text(b.textMergeBufferDescription));
        b.btnSave.performClick();
        android.content.SharedPreferences prefs = EvdaVioApp.instance.getSettings().prefs;
        assertEquals(1, prefs.getInt("video_codec", 0));
        assertEquals(1000, prefs.getInt("wellaria_merge_buffer_ms", 0));

        // The preset's (4K 30 fps HEVC) resolution, frame rate and bitrate are stored and shown again.
        ActivitySettingsBinding again = open().binding;
        assertEquals("2160p", text(again.inputResolution));
        assertEquals("30", text(again.inputFramerate));
        assertEquals(20000f, again.sliderVideoBitrate.getValue(), 0f);
    }
}
