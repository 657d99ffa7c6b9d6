package app.tasks;

/**
 * Precomputed viewing conditions for color appearance math. Every field is derived once in the
 * static block and is never recomputed.
 */
public final class ColorViewingConditions {
    public static final ColorViewingConditions DEFAULT;
    public final float achromaticResponse;
    public final float backgroundRatio;
    public final float fl;
    public final float fourthRootFl;
    public final float nBb;
    public final float nCb;
    public final float nc;
    public final float rgbD[];
    public final float surround;
    public final float z;

    // Default conditions computed from the white point and a mid-gray background.
    static {
        float[] whitePoint = ResourceSupport.whitePoint;
        float adaptingLuminance = (float) ((ResourceSupport.midGrayLuminance() * 63.66197723675813d) / 100.0d);
        float[][] matrix = ResourceSupport.coneMatrix;
        float whiteX = whitePoint[0];
        float[] row0 = matrix[0];
        float partialR = row0[0] * whiteX;
        float whiteY = whitePoint[1];
        float partialR2 = (row0[1] * whiteY) + partialR;
        float whiteZ = whitePoint[2];
        float coneR = (row0[2] * whiteZ) + partialR2;
        float[] row1 = matrix[1];
        float coneG = (row1[2] * whiteZ) + ((row1[1] * whiteY) + (row1[0] * whiteX));
        float[] row2 = matrix[2];
        float coneB = (row2[2] * whiteZ) + ((row2[1] * whiteY) + (whiteX * row2[0]));
        // The condition is constant, so surround is always 0.69.
        float surround = 1.0f >= 0.9d ? 0.69f : 0.655f;
        // The degree of adaptation is clamped to the range 0 to 1.
        float degree = (1.0f - (((float) Math.exp(((-adaptingLuminance) - 42.0f) / 92.0f)) * 0.2777778f)) * 1.0f;
        double d = degree;
        if (d > 1.0d) {
            degree = 1.0f;
        } else if (d < 0.0d) {
            degree = 0.0f;
        }
        // Per-channel adaptation factor, degree·100/cone + 1 − degree. A degree of 1 gives
        // 100/cone, and a degree of 0 gives 1.
        float[] rgbD = {(((100.0f / coneR) * degree) + 1.0f) - degree, (((100.0f / coneG) * degree) + 1.0f) - degree, (((100.0f / coneB) * degree) + 1.0f) - degree};
        float k = 1.0f / ((adaptingLuminance * 5.0f) + 1.0f);
        float k4 = k * k * k * k;
        float oneMinusK4 = 1.0f - k4;
        // fl blends the adapting luminance with its cube root, using weights from k⁴. A larger
        // luminance drives k toward 0 and fl toward the cube-root term.
        float fl = (k4 * adaptingLuminance) + (0.1f * oneMinusK4 * oneMinusK4 * ((float) Math.cbrt(adaptingLuminance * 5.0d)));
        // Ratio of the background luminance to the white point's Y component.
        float backgroundRatio = ResourceSupport.midGrayLuminance() / ((float) whitePoint[1]);
        double ratio = backgroundRatio;
        float z = (float) Math.sqrt(ratio) + 1.48f;
        // The same value is passed as both nBb and nCb.
        float nbb = 0.725f / ((float) Math.pow(ratio, 0.2d));
        float[] adapted = new float[3];
        adapted[0] = (float) Math.pow(((rgbD[0] * fl) * coneR) / 100.0d, 0.42d);
        adapted[1] = (float) Math.pow(((rgbD[1] * fl) * coneG) / 100.0d, 0.42d);
        adapted[2] = (float) Math.pow(((fl * rgbD[2]) * coneB) / 100.0d, 0.42d);
        // The adapted channels are weighted 2, 1 and 0.05 for red, green and blue.
        float achromatic = (((400.0f * adapted[2]) / (adapted[2] + 27.13f)) * 0.05f) + ((((adapted[0] * 400.0f) / (adapted[0] + 27.13f)) * 2.0f) + ((adapted[1] * 400.0f) / (adapted[1] + 27.13f)));
        // nc is fixed at 1.0, and fourthRootFl is stored as fl^0.25 so it is not recomputed later.
        DEFAULT = new ColorViewingConditions(backgroundRatio, achromatic * nbb, nbb, nbb, surround, 1.0f, rgbD, fl, (float) Math.pow(fl, 0.25d), z);
    }

    /**
     * The arguments map by position only. Their order must match the field assignments below, or
     * values swap silently because all are floats.
     */
    public ColorViewingConditions(float f, float f2, float f3, float f4, float f5, float f6, float[] fArr, float f7, float f8, float f9) {
        this.backgroundRatio = f;
        this.achromaticResponse = f2;
        this.nBb = f3;
        this.nCb = f4;
        this.surround = f5;
        this.nc = f6;
        this.rgbD = fArr;
        this.fl = f7;
        this.fourthRootFl = f8;
        this.z = f9;
    }
}
