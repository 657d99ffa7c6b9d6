/*
 * Holds a camera's zoom, exposure and ISO ranges, its torch and manual-focus flags, its
 * white-balance modes and lens names, and its virtual pan/tilt settings. The no-argument
 * constructor fills in fixed defaults. toMap copies every field into a c_2 under snake_case keys.
 * equals, hashCode and toString each cover all sixteen fields in declaration order, so a field
 * added later has to be added to all four methods and to toMap.
 */
package app.control;

import java.util.List;
import java.util.Objects;

import app.mlkit.internal.f1_2;

import r7.a_2;
import r7.c_2;

/** What this device's camera can do. */
public final class DeviceCapabilities {

    /**
     * Zoom bounds as floats, 1.0 to 10.0 in the defaults; the constructor does not check that min
     * is at most max.
     */
    public final float zoomMin;
    public final float zoomMax;
    /**
     * Exposure bounds, -3.0 to 3.0 in the defaults.
     */
    public final float exposureMin;
    public final float exposureMax;
    /**
     * ISO bounds as ints, 50 to 3200 in the defaults.
     */
    public final int isoMin;
    public final int isoMax;
    public final boolean hasTorch;
    public final boolean hasManualFocus;
    /**
     * Both lists are kept as the references passed in, so equals and hashCode use whatever they
     * contain when called.
     */
    public final List<String> whiteBalanceModes;
    public final List<String> availableLenses;
    public final boolean supportsVirtualPTZ;
    public final boolean virtualPTZEnabled;
    /**
     * Pan and tilt are doubles, both 0.5 in the defaults.
     */
    public final double virtualPan;
    public final double virtualTilt;
    /**
     * Headroom values are 0 in both directions in the defaults.
     */
    public final int virtualPTZHeadroomH;
    public final int virtualPTZHeadroomV;

    public DeviceCapabilities(
            float zoomMin, float zoomMax,
            float exposureMin, float exposureMax,
            int isoMin, int isoMax,
            boolean hasTorch, boolean hasManualFocus,
            List<String> whiteBalanceModes,
            List<String> availableLenses,
            boolean supportsVirtualPTZ,
            boolean virtualPTZEnabled,
            double virtualPan,
            double virtualTilt,
            int virtualPTZHeadroomH,
            int virtualPTZHeadroomV) {
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
        this.exposureMin = exposureMin;
        this.exposureMax = exposureMax;
        this.isoMin = isoMin;
        this.isoMax = isoMax;
        this.hasTorch = hasTorch;
        this.hasManualFocus = hasManualFocus;
        this.whiteBalanceModes = whiteBalanceModes;
        this.availableLenses = availableLenses;
        this.supportsVirtualPTZ = supportsVirtualPTZ;
        this.virtualPTZEnabled = virtualPTZEnabled;
        this.virtualPan = virtualPan;
        this.virtualTilt = virtualTilt;
        this.virtualPTZHeadroomH = virtualPTZHeadroomH;
        this.virtualPTZHeadroomV = virtualPTZHeadroomV;
    }

    /** Default capabilities. */
    public DeviceCapabilities() {
        // Defaults in argument order: zoom 1 to 10, exposure -3 to 3, ISO 50 to 3200, torch and
        // manual focus both true, five white-balance names, two lens names, virtual PTZ
        // unsupported and disabled, pan and tilt 0.5, headroom 0 and 0.
        this(
                1.0f, 10.0f, -3.0f, 3.0f, 50, 3200,
                true, true,
                f1_2.r(new String[]{"auto", "daylight", "cloudy", "tungsten", "fluorescent"}),
                f1_2.r(new String[]{"back", "front"}),
                false, false, 0.5, 0.5, 0, 0
        );
    }

    /**
     * Builds a new c_2 on each call. Float fields are stored as doubles, ints as ints, booleans
     * through u, and lists wrapped in a new a_2.
     */
    public final c_2 toMap() {
        c_2 map = new c_2();
        // The cast widens the float, so zoomMin 1.0f is stored as the double 1.0; floats such as
        // 0.1f gain extra digits when widened.
        map.t("zoom_min", (double) zoomMin);
        map.t("zoom_max", (double) zoomMax);
        map.t("exposure_min", (double) exposureMin);
        map.t("exposure_max", (double) exposureMax);
        map.t("iso_min", isoMin);
        map.t("iso_max", isoMax);
        map.u("has_torch", hasTorch);
        map.u("has_manual_focus", hasManualFocus);
        map.t("white_balance_modes", new a_2(whiteBalanceModes));
        map.t("available_lenses", new a_2(availableLenses));
        map.u("supports_virtual_ptz", supportsVirtualPTZ);
        map.u("virtual_ptz_enabled", virtualPTZEnabled);
        map.t("virtual_pan", virtualPan);
        map.t("virtual_tilt", virtualTilt);
        map.t("virtual_ptz_headroom_h", virtualPTZHeadroomH);
        map.t("virtual_ptz_headroom_v", virtualPTZHeadroomV);
        return map;
    }

    /**
     * Compares fields in declaration order and returns at the first one that differs.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceCapabilities)) {
            return false;
        }
        DeviceCapabilities other = (DeviceCapabilities) o;
        // Float.compare rather than ==, so NaN equals NaN and 0.0f differs from -0.0f, which keeps
        // equals in line with Float.hashCode.
        if (Float.compare(zoomMin, other.zoomMin) != 0) {
            return false;
        }
        if (Float.compare(zoomMax, other.zoomMax) != 0) {
            return false;
        }
        if (Float.compare(exposureMin, other.exposureMin) != 0) {
            return false;
        }
        if (Float.compare(exposureMax, other.exposureMax) != 0) {
            return false;
        }
        if (isoMin != other.isoMin) {
            return false;
        }
        if (isoMax != other.isoMax) {
            return false;
        }
        if (hasTorch != other.hasTorch) {
            return false;
        }
        if (hasManualFocus != other.hasManualFocus) {
            return false;
        }
        // Objects.equals lets two null lists count as equal.
        if (!Objects.equals(whiteBalanceModes, other.whiteBalanceModes)) {
            return false;
        }
        if (!Objects.equals(availableLenses, other.availableLenses)) {
            return false;
        }
        if (supportsVirtualPTZ != other.supportsVirtualPTZ) {
            return false;
        }
        if (virtualPTZEnabled != other.virtualPTZEnabled) {
            return false;
        }
        // Double.compare for the same NaN and signed-zero reasons as the float fields.
        if (Double.compare(virtualPan, other.virtualPan) != 0) {
            return false;
        }
        if (Double.compare(virtualTilt, other.virtualTilt) != 0) {
            return false;
        }
        if (virtualPTZHeadroomH != other.virtualPTZHeadroomH) {
            return false;
        }
        return virtualPTZHeadroomV == other.virtualPTZHeadroomV;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 chain: each running total has the next field's hash added
        // and is then multiplied by 31, and the last field is added without a multiply. Overflow
        // wraps silently in int arithmetic.
        int result = Float.hashCode(zoomMin) * 31;
        result = (Float.hashCode(zoomMax) + result) * 31;
        result = (Float.hashCode(exposureMin) + result) * 31;
        result = (Float.hashCode(exposureMax) + result) * 31;
        result = (Integer.hashCode(isoMin) + result) * 31;
        result = (Integer.hashCode(isoMax) + result) * 31;
        result = (Boolean.hashCode(hasTorch) + result) * 31;
        result = (Boolean.hashCode(hasManualFocus) + result) * 31;
        // Calls hashCode on the lists directly, so a null list throws here, although equals
        // accepts null lists.
        result = (whiteBalanceModes.hashCode() + result) * 31;
        result = (availableLenses.hashCode() + result) * 31;
        result = (Boolean.hashCode(supportsVirtualPTZ) + result) * 31;
        result = (Boolean.hashCode(virtualPTZEnabled) + result) * 31;
        result = (Double.hashCode(virtualPan) + result) * 31;
        result = (Double.hashCode(virtualTilt) + result) * 31;
        result = (Integer.hashCode(virtualPTZHeadroomH) + result) * 31;
        return Integer.hashCode(virtualPTZHeadroomV) + result;
    }

    @Override
    public final String toString() {
        // Prints every field; the lists appear through their own toString.
        return "DeviceCapabilities(zoomMin=" + zoomMin + ", zoomMax=" + zoomMax
                + ", exposureMin=" + exposureMin + ", exposureMax=" + exposureMax + ", isoMin=" + isoMin
                + ", isoMax=" + isoMax + ", hasTorch=" + hasTorch + ", hasManualFocus=" + hasManualFocus
                + ", whiteBalanceModes=" + whiteBalanceModes + ", availableLenses=" + availableLenses
                + ", supportsVirtualPTZ=" + supportsVirtualPTZ + ", virtualPTZEnabled=" + virtualPTZEnabled
                + ", virtualPan=" + virtualPan + ", virtualTilt=" + virtualTilt + ", virtualPTZHeadroomH="
                + virtualPTZHeadroomH + ", virtualPTZHeadroomV=" + virtualPTZHeadroomV + ")";
    }
}
