/*
 * Immutable value holding one video encoding preset: a display label, resolution text, pixel width
 * and height, bitrate in kbps, frame rate and codec. equals, hashCode and toString all cover the
 * same seven fields. Two presets with equal fields therefore behave as the same key in hashed
 * collections.
 */
package app.ui.handlers;

import app.ml.RuntimeChecks;
import com.evdavio.streaming.VideoCodec;

public final class VideoPreset {
    public final int bitrateKbps;
    public final VideoCodec codec;
    public final int frameRate;
    public final int height;
    public final String label;
    public final String resolution;
    public final int width;

    public VideoPreset(String label, String resolution, int width, int height, int bitrateKbps, int frameRate, VideoCodec codec) {
        // Only codec is checked here, but hashCode also dereferences label, so both label and
        // codec must be non-null for a preset to be hashed.
        RuntimeChecks.checkNotNullParameter("codec", codec);
        this.label = label;
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.bitrateKbps = bitrateKbps;
        this.frameRate = frameRate;
        this.codec = codec;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoPreset)) {
            return false;
        }
        VideoPreset videoPreset = (VideoPreset) other;
        // label and resolution are compared by value through areEqual, which accepts nulls; codec
        // is compared by reference with ==.
        return RuntimeChecks.areEqual(this.label, videoPreset.label) && RuntimeChecks.areEqual(this.resolution, videoPreset.resolution) && this.width == videoPreset.width && this.height == videoPreset.height && this.bitrateKbps == videoPreset.bitrateKbps && this.frameRate == videoPreset.frameRate && this.codec == videoPreset.codec;
    }

    public final int getBitrateKbps() {
        return this.bitrateKbps;
    }

    public final VideoCodec getCodec() {
        return this.codec;
    }

    public final int getFrameRate() {
        return this.frameRate;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getResolution() {
        return this.resolution;
    }

    @Override
    public final int hashCode() {
        // Any field added to equals must be folded in here as well, so that equal presets keep
        // producing equal hashes.
        return this.codec.hashCode() + android.support.v4.media.session.a_2.D(this.frameRate,
                android.support.v4.media.session.a_2.D(this.bitrateKbps,
                        android.support.v4.media.session.a_2.D(this.height,
                                android.support.v4.media.session.a_2.D(this.width,
                                        android.support.v4.media.session.a_2.i(this.resolution, this.label.hashCode() * 31, 31),
                                        31),
                                31),
                        31),
                31);
    }

    @Override
    public final String toString() {
        // For example, this gives "VideoPreset(label=HD, resolution=1280x720, width=1280,
        // height=720, bitrateKbps=4000, frameRate=30, codec=…)" with every field in declaration
        // order.
        return "VideoPreset(label=" + this.label + ", resolution=" + this.resolution + ", width=" + this.width
                + ", height=" + this.height + ", bitrateKbps=" + this.bitrateKbps + ", frameRate=" + this.frameRate
                + ", codec=" + this.codec + ")";
    }
}
