package app.camera.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** View binding for {@code activity_bonded_upload.xml}: one field per view id, the root is {@link #contentScroll}. */
public final class BondedUploadActivityBinding {

    public final ScrollView contentScroll;
    public final TextView streamingPanel;
    public final RadioGroup radioMode;
    public final RadioButton radioBond;
    public final RadioButton radioDirectS3;
    public final TextView txtModeHint;
    public final TextView cardNotConfigured;
    public final TextView txtTarget;
    public final LinearLayout cardDirectConfig;
    public final EditText editControlUrl;
    public final EditText editControlToken;
    public final EditText editPartSize;
    public final EditText editConcurrency;
    public final EditText editStallTimeout;
    public final RadioGroup radioPolicy;
    public final RadioButton radioPolicyAggregate;
    public final RadioButton radioPolicyFill;
    public final RadioButton radioPolicyWifiOnly;
    public final EditText editObjectKey;
    public final Button btnChoosePhotos;
    public final Button btnChooseFile;
    public final TextView txtFile;
    public final TextView cancelButton;
    public final Button btnUpload;
    public final TextView statusText;
    public final LinearLayout progressPanel;
    public final TextView fileLabelText;
    public final ProgressBar uploadProgress;
    public final TextView progressLabel;
    public final LinearLayout controlsPanel;
    public final Button pauseButton;
    public final Button controlButton;
    public final LinearLayout resultPanel;
    public final TextView resultStatus;
    public final TextView resultDetails;
    public final TextView destinationLabel;
    public final TextView destinationDetail;
    public final LinearLayout summaryCard;
    public final TextView summaryTitle;
    public final TextView summaryDetails;
    public final LinearLayout cardLog;
    public final Button btnCopyLog;
    public final ScrollView logScroll;
    public final TextView logText;

    private BondedUploadActivityBinding(View root) {
        this.contentScroll = (ScrollView) root;
        this.streamingPanel = (TextView) root.findViewById(com.evdavio.R.id.streamingPanel);
        this.radioMode = (RadioGroup) root.findViewById(com.evdavio.R.id.radioMode);
        this.radioBond = (RadioButton) root.findViewById(com.evdavio.R.id.radioBond);
        this.radioDirectS3 = (RadioButton) root.findViewById(com.evdavio.R.id.radioDirectS3);
        this.txtModeHint = (TextView) root.findViewById(com.evdavio.R.id.txtModeHint);
        this.cardNotConfigured = (TextView) root.findViewById(com.evdavio.R.id.cardNotConfigured);
        this.txtTarget = (TextView) root.findViewById(com.evdavio.R.id.txtTarget);
        this.cardDirectConfig = (LinearLayout) root.findViewById(com.evdavio.R.id.cardDirectConfig);
        this.editControlUrl = (EditText) root.findViewById(com.evdavio.R.id.editControlUrl);
        this.editControlToken = (EditText) root.findViewById(com.evdavio.R.id.editControlToken);
        this.editPartSize = (EditText) root.findViewById(com.evdavio.R.id.editPartSize);
        this.editConcurrency = (EditText) root.findViewById(com.evdavio.R.id.editConcurrency);
        this.editStallTimeout = (EditText) root.findViewById(com.evdavio.R.id.editStallTimeout);
        this.radioPolicy = (RadioGroup) root.findViewById(com.evdavio.R.id.radioPolicy);
        this.radioPolicyAggregate = (RadioButton) root.findViewById(com.evdavio.R.id.radioPolicyAggregate);
        this.radioPolicyFill = (RadioButton) root.findViewById(com.evdavio.R.id.radioPolicyFill);
        this.radioPolicyWifiOnly = (RadioButton) root.findViewById(com.evdavio.R.id.radioPolicyWifiOnly);
        this.editObjectKey = (EditText) root.findViewById(com.evdavio.R.id.editObjectKey);
        this.btnChoosePhotos = (Button) root.findViewById(com.evdavio.R.id.btnChoosePhotos);
        this.btnChooseFile = (Button) root.findViewById(com.evdavio.R.id.btnChooseFile);
        this.txtFile = (TextView) root.findViewById(com.evdavio.R.id.txtFile);
        this.cancelButton = (TextView) root.findViewById(com.evdavio.R.id.cancelButton);
        this.btnUpload = (Button) root.findViewById(com.evdavio.R.id.btnUpload);
        this.statusText = (TextView) root.findViewById(com.evdavio.R.id.statusText);
        this.progressPanel = (LinearLayout) root.findViewById(com.evdavio.R.id.progressPanel);
        this.fileLabelText = (TextView) root.findViewById(com.evdavio.R.id.fileLabelText);
        this.uploadProgress = (ProgressBar) root.findViewById(com.evdavio.R.id.uploadProgress);
        this.progressLabel = (TextView) root.findViewById(com.evdavio.R.id.progressLabel);
        this.controlsPanel = (LinearLayout) root.findViewById(com.evdavio.R.id.controlsPanel);
        this.pauseButton = (Button) root.findViewById(com.evdavio.R.id.pauseButton);
        this.controlButton = (Button) root.findViewById(com.evdavio.R.id.controlButton);
        this.resultPanel = (LinearLayout) root.findViewById(com.evdavio.R.id.resultPanel);
        this.resultStatus = (TextView) root.findViewById(com.evdavio.R.id.resultStatus);
        this.resultDetails = (TextView) root.findViewById(com.evdavio.R.id.resultDetails);
        this.destinationLabel = (TextView) root.findViewById(com.evdavio.R.id.destinationLabel);
        this.destinationDetail = (TextView) root.findViewById(com.evdavio.R.id.destinationDetail);
        this.summaryCard = (LinearLayout) root.findViewById(com.evdavio.R.id.summaryCard);
        this.summaryTitle = (TextView) root.findViewById(com.evdavio.R.id.summaryTitle);
        this.summaryDetails = (TextView) root.findViewById(com.evdavio.R.id.summaryDetails);
        this.cardLog = (LinearLayout) root.findViewById(com.evdavio.R.id.cardLog);
        this.btnCopyLog = (Button) root.findViewById(com.evdavio.R.id.btnCopyLog);
        this.logScroll = (ScrollView) root.findViewById(com.evdavio.R.id.logScroll);
        this.logText = (TextView) root.findViewById(com.evdavio.R.id.logText);
    }

    public ScrollView getRoot() {
        return contentScroll;
    }

    public static BondedUploadActivityBinding inflate(LayoutInflater inflater) {
        return new BondedUploadActivityBinding(inflater.inflate(com.evdavio.R.layout.activity_bonded_upload, null, false));
    }
}
