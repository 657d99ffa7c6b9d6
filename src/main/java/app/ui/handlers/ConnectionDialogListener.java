/*
 * Builds an McrBoxConnectionInfo from four text fields when a pairing dialog button is pressed and
 * passes it to PairingActivity.connect, or shows the invalid_connection_info toast when host or
 * user is empty.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.evdavio.R;
import com.evdavio.ui.PairingActivity;

import e7.i_2;
import e7.k_2;
import app.control.McrBoxConnectionInfo;
import app.ml.ke;

public final class ConnectionDialogListener implements DialogInterface.OnClickListener {
    public final TextInputEditText studioField;
    public final PairingActivity activity;
    public final TextInputEditText portField;
    public final TextInputEditText userField;
    public final TextInputEditText hostField;

    public ConnectionDialogListener(TextInputEditText hostField, TextInputEditText portField,
            TextInputEditText userField, TextInputEditText studioField, PairingActivity activity) {
        this.hostField = hostField;
        this.portField = portField;
        this.userField = userField;
        this.studioField = studioField;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PairingActivity this$0 = activity;
        ke.f("this$0", this$0);
        Editable editableText = hostField.getText();
        // A null Editable becomes an empty string, so the length check below rejects it instead of
        // failing.
        String text = editableText != null ? editableText.toString() : null;
        if (text == null) {
            text = "";
        }
        String host = k_2.m0(text).toString();
        Editable editableText2 = portField.getText();
        String text2 = editableText2 != null ? editableText2.toString() : null;
        Integer portInt = (text2 != null) ? i_2.F(text2) : null;
        // Port is 8080 when the field has no text or when i_2.F returns null for it; otherwise the
        // returned integer is used as is, with no range check here.
        int port = portInt != null ? portInt.intValue() : 8080;
        Editable editableText3 = userField.getText();
        String text3 = editableText3 != null ? editableText3.toString() : null;
        if (text3 == null) {
            text3 = "";
        }
        String user = k_2.m0(text3).toString();
        Editable editableText4 = studioField.getText();
        String text4 = editableText4 != null ? editableText4.toString() : null;
        // Unlike host and user, a null studio text falls back to Sample Venue, and an empty studio
        // never blocks the connection.
        String studio = text4 != null ? k_2.m0(text4).toString() : "Sample Venue";
        // Both checks run on the strings after k_2.m0, so validation sees the same values that go
        // into the connection info.
        if (host.length() > 0 && user.length() > 0) {
            McrBoxConnectionInfo connectionInfo = new McrBoxConnectionInfo(host, port, user, studio);
            this$0.connect(connectionInfo);
            
        } else {
            Toast.makeText(this$0, R.string.invalid_connection_info, Toast.LENGTH_SHORT).show();
        }
    }
}
