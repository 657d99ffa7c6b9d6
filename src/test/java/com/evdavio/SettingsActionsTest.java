package com.evdavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.camera.ui.ActivitySettingsBinding;
import app.logging.FileLogger;
import com.evdavio.ui.SettingsActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {
    private SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void saveButtonThenRestoreDefaults() {
        SettingsActivity a = open();
        a.binding.radioRtmp.performClick();
        a.binding.inputRtmpServer.setText("rtmp.example.org");
        a.binding.btnSave.performClick();
        assertTrue(a.isFinishing());
        SettingsActivity b = open();
        assertEquals("rtmp.example.org", b.binding.inputRtmpServer.getText().toString());
        assertTrue(b.binding.radioRtmp.isChecked());
        b.binding.btnRestoreDefaults.performClick();
        assertEquals("", b.binding.inputRtmpServer.getText().toString());
        assertTrue(b.binding.radioWellaRia.isChecked());
    }

    @Test
    public void debugModeFiveTapsAndPasscodeThenOff() {
        SettingsActivity a = open();
        for (int i = 0; i < 5; i++) a.binding.textVersionInfo.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        EditText input = (EditText) shadowOf(d).getView();
        input.setText("0511");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.settings.isDebugModeEnabled());
        assertEquals(android.view.View.VISIBLE, a.binding.sectionWellariaAdvanced.getVisibility());
        for (int i = 0; i < 3; i++) a.binding.textVersionInfo.performClick();
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(d, off);
        off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.settings.isDebugModeEnabled());
    }

    @Test
    public void shareThenClearLog() throws Exception {
        SettingsActivity a = open();
        a.binding.switchFileLogging.performClick();
        FileLogger.info("T", "line");
        FileLogger.executor.submit(() -> { }).get();
        a.binding.btnShareLog.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evdavio.fileprovider", uri.getAuthority());
        assertEquals("/files/evdavio.log", uri.getPath());
        a.binding.btnClearLog.performClick();
        assertFalse(FileLogger.logFile.exists());
        assertTrue(a.binding.textLogFilePath.getText().toString().endsWith("(0 KB)"));
    }

    @Test
    public void linksAndSubscriptionOpenIntents() {
        SettingsActivity a = open();
        a.binding.linkPrivacyPolicy.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        a.binding.btnSubscriptionAction.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubscribeMonthly));
    }

    @Test
    public void importRtmpFromClipboardButton() {
        SettingsActivity a = open();
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("u", "rtmp://live.example.net/app/key123"));
        a.binding.btnImportRtmpClipboard.performClick();
        assertEquals("live.example.net", a.binding.inputRtmpServer.getText().toString());
        assertEquals("app", a.binding.inputRtmpApplication.getText().toString());
        assertEquals("key123", a.binding.inputRtmpStreamKey.getText().toString());
    }
}
