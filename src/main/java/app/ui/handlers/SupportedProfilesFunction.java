/*
 * Supplies the video quality presets the settings screen may offer, taken from the activity's list
 * and filtered against the device's capabilities unless debug mode is on.
 */
package app.ui.handlers;

import com.evdavio.EvdaVioApp;
import com.evdavio.streaming.DeviceCapabilityScanner;
import com.evdavio.streaming.VideoCodec;
import com.evdavio.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.logging.SettingsRepository;
import app.ml.RuntimeChecks;

public final class SupportedProfilesFunction extends Lambda<Object> implements Function0<Object> {
    public final SettingsActivity activity;

    public SupportedProfilesFunction(SettingsActivity settingsActivity) {
        super(0);
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        EvdaVioApp evdaVioApp = EvdaVioApp.instance;
        DeviceCapabilityScanner.Capabilities capabilities = evdaVioApp.getDeviceCapabilities();
        SettingsActivity settingsActivity = this.activity;
        SettingsRepository settingsRepository = settingsActivity.settings;
        // A null settings reference throws before the preset list is read.
        if (settingsRepository == null) {
            RuntimeChecks.throwUninitialized("settings");
            throw null;
        }
        // In debug mode this same list object is returned, not a filtered copy.
        List list = settingsActivity.videoQualityPresets;
        // Outside debug mode only presets the device can capture and encode are offered,
        // falling back to presets of at most 30 fps when none qualify.
        if (!settingsRepository.isDebugModeEnabled()) {
            List<VideoPreset> list2 = list;
            ArrayList arrayList = new ArrayList();
            for (VideoPreset videoPreset : list2) {
                // A preset is kept when its frameRate is at most getMaxCameraFps and it is not
                // HEVC, unless a hardware HEVC encoder exists. For example, with a 30 fps camera
                // and no HEVC encoder, a 30 fps non-HEVC preset stays, while a 60 fps preset and
                // any HEVC preset are dropped.
                if (videoPreset.frameRate <= capabilities.getMaxCameraFps() && (videoPreset.codec != VideoCodec.HEVC || capabilities.getHasHevcHwEncoder())) {
                    arrayList.add(videoPreset);
                }
            }
            if (arrayList.isEmpty()) {
                ArrayList arrayList2 = new ArrayList();
                for (VideoPreset videoPreset2 : list2) {
                    // The fallback checks only frameRate ≤ 30 and ignores codec and camera limits.
                    // If no preset meets that, the result is an empty list.
                    if (videoPreset2.frameRate <= 30) {
                        arrayList2.add(videoPreset2);
                    }
                }
                list = arrayList2;
            } else {
                list = arrayList;
            }
        }
        return list;
    }
}
