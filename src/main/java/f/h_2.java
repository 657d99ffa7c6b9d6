package f;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * appcompat's AlertController.AlertParams under the short name the decompiled files use: what an
 * AlertDialog builder has gathered.
 */
public final class h_2 {
    /** context */
    public final Context a;
    /** title */
    public CharSequence e;
    /** message */
    public CharSequence f;
    /** positive button text and listener */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** negative button text and listener */
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    /** list items and their listener */
    public CharSequence[] l;
    public DialogInterface.OnClickListener n;
    /** custom view */
    public View o;

    public h_2(Context context) {
        this.a = context;
    }
}
