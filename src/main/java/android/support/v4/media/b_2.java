package android.support.v4.media;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.evdavio.R;

/**
 * The pairing screen's view binding (layout activity_pairing) under the short name the decompiled
 * files use: {@code e} is the options panel, {@code h} the scanner panel.
 */
public final class b_2 {
    public final LinearLayout root;
    public final TextView statusText;
    public final LinearLayout e;
    public final LinearLayout h;
    public final PreviewView previewView;
    public final Button btnScanQr;
    public final Button btnManualPairing;
    public final Button btnClose;

    private b_2(View root) {
        this.root = (LinearLayout) root;
        this.statusText = root.findViewById(R.id.pairingStatus);
        this.e = root.findViewById(R.id.pairingOptions);
        this.h = root.findViewById(R.id.scannerContainer);
        this.previewView = root.findViewById(R.id.previewView);
        this.btnScanQr = root.findViewById(R.id.btnScanQr);
        this.btnManualPairing = root.findViewById(R.id.btnManualPairing);
        this.btnClose = root.findViewById(R.id.btnClose);
    }

    public static b_2 inflate(LayoutInflater inflater) {
        return new b_2(inflater.inflate(R.layout.activity_pairing, null, false));
    }
}
