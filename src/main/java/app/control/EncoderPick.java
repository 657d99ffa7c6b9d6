/*
 * Immutable value describing one chosen video encoder: its codec name, whether it is
 * hardware-backed, and its video capabilities, which VideoEncoderCaps later queries for supported
 * frame rates.
 */
package app.control;

import android.media.MediaCodecInfo;

import app.ml.ke;

public final class EncoderPick {
    public final MediaCodecInfo.VideoCapabilities capabilities;
    public final boolean isHardware;
    public final String name;

    public EncoderPick(String name, boolean isHardware, MediaCodecInfo.VideoCapabilities capabilities) {
        this.name = name;
        this.isHardware = isHardware;
        this.capabilities = capabilities;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EncoderPick)) {
            return false;
        }
        EncoderPick encoderPick = (EncoderPick) obj;
        // Equal only when name, hardware flag and capabilities all match.
        return ke.b(this.name, encoderPick.name) && this.isHardware == encoderPick.isHardware && ke.b(this.capabilities, encoderPick.capabilities);
    }

    public final int hashCode() {
        // Uses the same three fields as equals; name and capabilities must be non-null, or this
        // throws NullPointerException.
        return this.capabilities.hashCode() + android.support.v4.media.session.a_2.j(this.isHardware, this.name.hashCode() * 31, 31);
    }

    public final String toString() {
        return "EncoderPick(name=" + this.name + ", isHw=" + this.isHardware + ", vcap=" + this.capabilities + ")";
    }
}
