/*
 * Immutable description of an RTMP preset: an id, a display name, a server with port and
 * application, and help text. equals compares all six fields, and hashCode folds in the same six
 * starting from id.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.ml.ke;

public final class RtmpPresetConfig {

    public final String application;
    public final String displayName;
    public final String helpText;
    public final String id;
    public final int port;
    public final String server;

    /**
     * Arguments come in the order id, displayName, server, port, application, helpText.
     */
    public RtmpPresetConfig(String str, String str2, String str3, int i, String str4, String str5) {
        this.id = str;
        this.displayName = str2;
        this.server = str3;
        this.port = i;
        this.application = str4;
        this.helpText = str5;
    }

    /**
     * Only displayName and id have getters; the other fields are read directly.
     */
    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtmpPresetConfig rtmpPresetConfig)) {
            return false;
        }
        if (!ke.b(this.id, rtmpPresetConfig.id) || !ke.b(this.displayName, rtmpPresetConfig.displayName) || !ke.b(this.server, rtmpPresetConfig.server)) {
            return false;
        }
        if (this.port == rtmpPresetConfig.port && ke.b(this.application, rtmpPresetConfig.application) && ke.b(this.helpText, rtmpPresetConfig.helpText)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // id.hashCode() and helpText.hashCode() are called directly, so a null in either makes
        // hashCode throw NullPointerException.
        return this.helpText.hashCode() + a_2.i(this.application, a_2.D(this.port, a_2.i(this.server, a_2.i(this.displayName, this.id.hashCode() * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        // The text lists every field in constructor order after the RtmpPresetConfig( prefix.
        StringBuilder sb = new StringBuilder("RtmpPresetConfig(id=");
        sb.append(this.id);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", server=");
        sb.append(this.server);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", application=");
        sb.append(this.application);
        sb.append(", helpText=");
        return a_2.p(sb, this.helpText, ")");
    }
}
