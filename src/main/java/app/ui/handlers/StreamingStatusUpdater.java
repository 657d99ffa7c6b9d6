/*
 * Runs as a two-argument suspend lambda that takes a bonding status and mirrors it into the
 * streaming screen. It updates the connection text, its colour and status dot, the visibility of
 * the path pills, and a label and tint for the WiFi and cellular pills. The status arrives through
 * create, which stores it on a fresh instance, and invokeSuspend then reads it. Path details are
 * pulled separately from the WellaRiaManager singleton. The body never suspends and returns Unit.
 */
package app.ui.handlers;

import androidx.core.content.ContextCompat;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.evdavio.R;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import continuations.Continuation;
import core.Unit;
import app.camera.ui.CameraScreenBinding;
import kotlin.jvm.functions.Function2;
import lambdas.SuspendLambdaBase;
import runtime.Checks;

public final class StreamingStatusUpdater extends SuspendLambdaBase implements Function2<Object, Object, Object> {
    /**
     * Holds the status handed to create, and invokeSuspend reads it once.
     */
    public Object status;
    public final StreamingActivity activity;

    public StreamingStatusUpdater(StreamingActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each invocation gets its own instance, so one update's status never overwrites
        // another's.
        StreamingStatusUpdater updater = new StreamingStatusUpdater(activity, continuation);
        updater.status = obj;
        return updater;
    }

    @Override
    public final Object invoke(Object status, Object continuation) {
        // A status that is not an WellaRiaStatus fails here with ClassCastException. The body runs
        // straight through without suspending and always yields Unit.
        StreamingStatusUpdater updater = (StreamingStatusUpdater) create((WellaRiaManager.WellaRiaStatus) status, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        app.ml.ke.n(obj);
        WellaRiaManager.WellaRiaStatus status = (WellaRiaManager.WellaRiaStatus) this.status;

        StreamingActivity activity = this.activity;
        activity.getClass();

        // The manager is fetched here because path details are not carried in the status value.
        WellaRiaManager bondingManager = WellaRiaManager.Companion.getInstance();

        CameraScreenBinding binding = activity.binding;
        if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
        // The pills show only when CONNECTED; every other status hides them.
        int toolVisibility = (status == WellaRiaManager.WellaRiaStatus.CONNECTED) ? View.VISIBLE : View.GONE;
        binding.pathPillsContainer.setVisibility(toolVisibility);

        boolean isConnected = status == WellaRiaManager.WellaRiaStatus.CONNECTED;

        binding = activity.binding;
        if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
        // Any status other than CONNECTED is shown as connecting.
        String statusText = isConnected ? "Connected" : "Connecting...";
        binding.bondingStatusText.setText(statusText);

        // One colour resource drives both the text and the dot, so they always match.
        int colorRes = isConnected ? R.color.status_connected : R.color.status_connecting;

        binding = activity.binding;
        if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
        int textColor = ContextCompat.getColor(activity, colorRes);
        binding.bondingStatusText.setTextColor(textColor);

        binding = activity.binding;
        if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
        Drawable background = binding.bondingStatusDot.getBackground();
        // The dot is tinted only when its background is a GradientDrawable; any other background
        // keeps its colour.
        GradientDrawable drawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(activity, colorRes));
        }

        // Path values are read from the manager at update time rather than delivered with the
        // status, so the pills show the path state as it stands when this runs.
        WellaRiaManager.WellaRiaPathInfo wifi = bondingManager.getWifiPath().getValue();
        WellaRiaManager.WellaRiaPathInfo cellular = bondingManager.getCellularPath().getValue();

        // An active path with a positive bitrate shows its formatted rate, while an active path
        // reporting zero or less shows a dot instead, e.g. 0 kbps gives "WiFi ●".
        if (wifi.isActive()) {
            int currentBitrateKbps = wifi.getCurrentBitrateKbps();
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            String wifiLabel = currentBitrateKbps > 0 ? "WiFi " + StreamingActivity.formatBitrate(currentBitrateKbps) : "WiFi ●";
            binding.wifiPillText.setText(wifiLabel);
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            View wifiPillIndicator = binding.wifiPillIndicator;
            Checks.checkNotNullExpressionValue("wifiPillIndicator", wifiPillIndicator);
            activity.tintPill(wifiPillIndicator, true);
        } else {
            // An inactive path shows the bare name, and tintPill is called with false.
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            binding.wifiPillText.setText("WiFi");
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            View wifiPillIndicator = binding.wifiPillIndicator;
            Checks.checkNotNullExpressionValue("wifiPillIndicator", wifiPillIndicator);
            activity.tintPill(wifiPillIndicator, false);
        }

        // Cellular follows the same rules under the LTE label; for example, an active path at 0
        // kbps reads "LTE ●".
        if (cellular.isActive()) {
            int currentBitrateKbps = cellular.getCurrentBitrateKbps();
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            String cellularLabel = currentBitrateKbps > 0 ? "LTE " + StreamingActivity.formatBitrate(currentBitrateKbps) : "LTE ●";
            binding.cellularPillText.setText(cellularLabel);
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            View cellularPillIndicator = binding.cellularPillIndicator;
            Checks.checkNotNullExpressionValue("cellularPillIndicator", cellularPillIndicator);
            activity.tintPill(cellularPillIndicator, true);
        } else {
            // Inactive cellular shows plain LTE, and tintPill is called with false.
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            binding.cellularPillText.setText("LTE");
            binding = activity.binding;
            if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
            View cellularPillIndicator = binding.cellularPillIndicator;
            Checks.checkNotNullExpressionValue("cellularPillIndicator", cellularPillIndicator);
            activity.tintPill(cellularPillIndicator, false);
        }

        return Unit.INSTANCE;
    }
}
