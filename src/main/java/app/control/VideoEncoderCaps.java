/*
 * Builds the device capabilities payload that lists which video encodings this device can produce.
 * For every codec and resolution, it scans the platform encoder list for an encoder of that MIME
 * type that supports the size, preferring a hardware one. It then keeps the frame rates that
 * encoder accepts at that size. Combinations with no encoder or no accepted rate are left out, so
 * the payload holds at most six entries, in codec-then-resolution order.
 */
package app.control;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.mlkit.internal.f1_2;

import w.ErrorLogger;

public abstract class VideoEncoderCaps {
    /**
     * Each pair holds the name sent as codec in the payload (first, d) and the MIME type used for
     * lookup (second, e).
     */
    public static final List codecs = f1_2.r(new l6.c_2[]{new l6.c_2("h264", MediaFormat.MIMETYPE_VIDEO_AVC), new l6.c_2("hevc", MediaFormat.MIMETYPE_VIDEO_HEVC)});
    public static final List resolutions = f1_2.r(new l6.c_2[]{new l6.c_2(3840, 2160), new l6.c_2(1920, 1080), new l6.c_2(1280, 720)});
    /**
     * Candidate rates; each one is kept in an entry only if the chosen encoder supports it at that
     * exact size.
     */
    public static final List frameRates = f1_2.r(new Integer[]{24, 25, 30, 50, 60});

    public static r7.c_2 buildCapabilitiesPayload() {
        r7.a_2 encoders = new r7.a_2();
        for (l6.c_2 codec : (List<l6.c_2>) codecs) {
            String codecName = (String) codec.d;
            String mimeType = (String) codec.e;
            for (l6.c_2 resolution : (List<l6.c_2>) resolutions) {
                int width = ((Number) resolution.d).intValue();
                int height = ((Number) resolution.e).intValue();
                // Best encoder for this type and size; a hardware encoder replaces a software one
                EncoderPick pick;
                lookup: {
                    MediaCodecInfo[] codecInfos;
                    try {
                        // The codec list is fetched again for each of the six combinations; if the
                        // fetch throws, that combination gets no pick and is skipped, while the
                        // others still try.
                        codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
                    } catch (Throwable e) {
                        ErrorLogger.log("MediaCodecList lookup failed: ", e.getMessage(), "VideoEncoderCaps");
                        pick = null;
                        break lookup;
                    }
                    pick = null;
                    for (MediaCodecInfo info : codecInfos) {
                        if (info.isEncoder()) {
                            String[] supportedTypes = info.getSupportedTypes();
                            for (String type : supportedTypes) {
                                if (e7.k_2.K(type, mimeType)) {
                                    MediaCodecInfo.CodecCapabilities capabilitiesForType;
                                    try {
                                        capabilitiesForType = info.getCapabilitiesForType(mimeType);
                                    } catch (Throwable e) {
                                        // getCapabilitiesForType throws for a type the codec
                                        // cannot handle; the break leaves this encoder's type loop
                                        // and moves on to the next encoder.
                                        break;
                                    }
                                    MediaCodecInfo.VideoCapabilities videoCapabilities;
                                    if (capabilitiesForType != null) {
                                        videoCapabilities = capabilitiesForType.getVideoCapabilities();
                                    } else {
                                        videoCapabilities = null;
                                    }
                                    // Encoders that cannot encode this width and height are
                                    // skipped the same way.
                                    if (videoCapabilities == null || !videoCapabilities.isSizeSupported(width, height)) {
                                        break;
                                    }
                                    boolean isHardware;
                                    // isHardwareAccelerated exists from API 29 onward; if it
                                    // throws, the encoder counts as software.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        isHardware = false;
                                        try {
                                            isHardware = info.isHardwareAccelerated();
                                        } catch (Throwable e) {
                                            // treated as a software encoder
                                        }
                                    } else {
                                        // Older devices: recognise the platform software encoders by name
                                        String lowerName = info.getName().toLowerCase(Locale.ROOT);
                                        if (!e7.k_2.f0(lowerName, "omx.google.", false) && !e7.k_2.f0(lowerName, "c2.android.", false)
                                                && !e7.k_2.G(lowerName, "sw", false)) {
                                            isHardware = true;
                                        } else {
                                            isHardware = false;
                                        }
                                    }
                                    EncoderPick candidate = new EncoderPick(info.getName(), isHardware, videoCapabilities);
                                    // The first matching encoder is kept unless it is software and
                                    // the newcomer is hardware. Example: software A, then hardware
                                    // B, then hardware C yields B; software A followed by software
                                    // D keeps A.
                                    if (pick != null && (pick.isHardware || !isHardware)) {
                                        break;
                                    }
                                    pick = candidate;
                                    // Breaks after the matching type, so each encoder is judged
                                    // only once per MIME type.
                                    break;
                                }
                            }
                        }
                    }
                }
                if (pick != null) {
                    ArrayList list = new ArrayList();
                    for (Object rate : (Iterable) frameRates) {
                        // Rates are passed as double to areSizeAndRateSupported; if only 24, 25
                        // and 30 pass at 3840x2160, that entry's fps list is [24, 25, 30].
                        double fps = ((Number) rate).intValue();
                        if (pick.capabilities.areSizeAndRateSupported(width, height, fps)) {
                            list.add(rate);
                        }
                    }
                    if (!list.isEmpty()) {
                        r7.c_2 entry = new r7.c_2();
                        entry.t("codec", codecName);
                        entry.t("width", width);
                        entry.t("height", height);
                        entry.t("fps", new r7.a_2(list));
                        entry.u("hw", pick.isHardware);
                        entry.t("name", pick.name);
                        encoders.o(entry);
                    }
                }
            }
        }
        // The result has the shape {"video": {"encoders": [...]}}, with each entry carrying codec,
        // width, height, fps, hw and name.
        r7.c_2 video = new r7.c_2();
        video.t("encoders", encoders);
        r7.c_2 payload = new r7.c_2();
        payload.t("video", video);
        Log.i("VideoEncoderCaps", "device.capabilities payload built: " + encoders.d.size() + " encoders");
        return payload;
    }
}
