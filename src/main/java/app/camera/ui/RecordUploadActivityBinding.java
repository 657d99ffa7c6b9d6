package app.camera.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;

/**
 * The views of the Record + Upload screen (layout {@code activity_record_upload}), one final field
 * per view, named as the view ids.
 */
public final class RecordUploadActivityBinding {
    @NonNull
    public final FrameLayout root;
    @NonNull
    public final PreviewView cameraPreview;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView permissionText;
    @NonNull
    public final TextView streamingNotice;
    @NonNull
    public final TextView elapsedText;
    @NonNull
    public final TextView bitrateText;
    @NonNull
    public final TextView progressText;
    @NonNull
    public final LinearLayout pendingUploadPanel;
    @NonNull
    public final TextView pendingUploadText;
    @NonNull
    public final Button resumeUploadButton;
    @NonNull
    public final Button discardUploadButton;
    @NonNull
    public final LinearLayout controlsPanel;
    @NonNull
    public final LinearLayout settingsPanel;
    @NonNull
    public final RadioGroup providerGroup;
    @NonNull
    public final RadioButton radioR2;
    @NonNull
    public final RadioButton radioS3;
    @NonNull
    public final EditText controlUrlInput;
    @NonNull
    public final EditText controlTokenInput;
    @NonNull
    public final LinearLayout zoomPanel;
    @NonNull
    public final Button zoomOutButton;
    @NonNull
    public final Button zoomInButton;
    @NonNull
    public final Button exposureDownButton;
    @NonNull
    public final Button exposureUpButton;
    @NonNull
    public final LinearLayout ptzPanel;
    @NonNull
    public final Switch ptzSwitch;
    @NonNull
    public final Button panLeftButton;
    @NonNull
    public final Button panRightButton;
    @NonNull
    public final Button tiltUpButton;
    @NonNull
    public final Button tiltDownButton;
    @NonNull
    public final Button ptzResetButton;
    @NonNull
    public final Button switchCameraButton;
    @NonNull
    public final Button torchButton;
    @NonNull
    public final Button zoomButton;
    @NonNull
    public final Button ptzButton;
    @NonNull
    public final Button headlessButton;
    @NonNull
    public final Button recordButton;
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final TextView lockOverlayText;

    private RecordUploadActivityBinding(View view) {
        this.root = (FrameLayout) view;
        this.cameraPreview = (PreviewView) view.findViewById(com.evdavio.R.id.cameraPreview);
        this.titleText = (TextView) view.findViewById(com.evdavio.R.id.titleText);
        this.statusText = (TextView) view.findViewById(com.evdavio.R.id.statusText);
        this.permissionText = (TextView) view.findViewById(com.evdavio.R.id.permissionText);
        this.streamingNotice = (TextView) view.findViewById(com.evdavio.R.id.streamingNotice);
        this.elapsedText = (TextView) view.findViewById(com.evdavio.R.id.elapsedText);
        this.bitrateText = (TextView) view.findViewById(com.evdavio.R.id.bitrateText);
        this.progressText = (TextView) view.findViewById(com.evdavio.R.id.progressText);
        this.pendingUploadPanel = (LinearLayout) view.findViewById(com.evdavio.R.id.pendingUploadPanel);
        this.pendingUploadText = (TextView) view.findViewById(com.evdavio.R.id.pendingUploadText);
        this.resumeUploadButton = (Button) view.findViewById(com.evdavio.R.id.resumeUploadButton);
        this.discardUploadButton = (Button) view.findViewById(com.evdavio.R.id.discardUploadButton);
        this.controlsPanel = (LinearLayout) view.findViewById(com.evdavio.R.id.controlsPanel);
        this.settingsPanel = (LinearLayout) view.findViewById(com.evdavio.R.id.settingsPanel);
        this.providerGroup = (RadioGroup) view.findViewById(com.evdavio.R.id.providerGroup);
        this.radioR2 = (RadioButton) view.findViewById(com.evdavio.R.id.radioR2);
        this.radioS3 = (RadioButton) view.findViewById(com.evdavio.R.id.radioS3);
        this.controlUrlInput = (EditText) view.findViewById(com.evdavio.R.id.controlUrlInput);
        this.controlTokenInput = (EditText) view.findViewById(com.evdavio.R.id.controlTokenInput);
        this.zoomPanel = (LinearLayout) view.findViewById(com.evdavio.R.id.zoomPanel);
        this.zoomOutButton = (Button) view.findViewById(com.evdavio.R.id.zoomOutButton);
        this.zoomInButton = (Button) view.findViewById(com.evdavio.R.id.zoomInButton);
        this.exposureDownButton = (Button) view.findViewById(com.evdavio.R.id.exposureDownButton);
        this.exposureUpButton = (Button) view.findViewById(com.evdavio.R.id.exposureUpButton);
        this.ptzPanel = (LinearLayout) view.findViewById(com.evdavio.R.id.ptzPanel);
        this.ptzSwitch = (Switch) view.findViewById(com.evdavio.R.id.ptzSwitch);
        this.panLeftButton = (Button) view.findViewById(com.evdavio.R.id.panLeftButton);
        this.panRightButton = (Button) view.findViewById(com.evdavio.R.id.panRightButton);
        this.tiltUpButton = (Button) view.findViewById(com.evdavio.R.id.tiltUpButton);
        this.tiltDownButton = (Button) view.findViewById(com.evdavio.R.id.tiltDownButton);
        this.ptzResetButton = (Button) view.findViewById(com.evdavio.R.id.ptzResetButton);
        this.switchCameraButton = (Button) view.findViewById(com.evdavio.R.id.switchCameraButton);
        this.torchButton = (Button) view.findViewById(com.evdavio.R.id.torchButton);
        this.zoomButton = (Button) view.findViewById(com.evdavio.R.id.zoomButton);
        this.ptzButton = (Button) view.findViewById(com.evdavio.R.id.ptzButton);
        this.headlessButton = (Button) view.findViewById(com.evdavio.R.id.headlessButton);
        this.recordButton = (Button) view.findViewById(com.evdavio.R.id.recordButton);
        this.cancelButton = (Button) view.findViewById(com.evdavio.R.id.cancelButton);
        this.lockOverlayText = (TextView) view.findViewById(com.evdavio.R.id.lockOverlayText);
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static RecordUploadActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(com.evdavio.R.layout.activity_record_upload, null, false));
    }

    @NonNull
    public static RecordUploadActivityBinding bind(@NonNull View root) {
        return new RecordUploadActivityBinding(root);
    }
}
