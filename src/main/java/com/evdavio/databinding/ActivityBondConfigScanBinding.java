package com.evdavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.evdavio.R;

/** View binding of layout activity_bond_config_scan. */
public final class ActivityBondConfigScanBinding {
    public final LinearLayout root;
    public final LinearLayout scannerContainer;
    public final PreviewView previewView;
    public final LinearLayout errorContainer;
    public final TextView errorText;
    public final Button btnRetry;
    public final Button btnClose;

    private ActivityBondConfigScanBinding(View root) {
        this.root = (LinearLayout) root;
        this.scannerContainer = root.findViewById(R.id.scannerContainer);
        this.previewView = root.findViewById(R.id.previewView);
        this.errorContainer = root.findViewById(R.id.errorContainer);
        this.errorText = root.findViewById(R.id.errorText);
        this.btnRetry = root.findViewById(R.id.btnRetry);
        this.btnClose = root.findViewById(R.id.btnClose);
    }

    public static ActivityBondConfigScanBinding inflate(LayoutInflater inflater) {
        return new ActivityBondConfigScanBinding(inflater.inflate(R.layout.activity_bond_config_scan, null, false));
    }
}
