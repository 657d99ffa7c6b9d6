package f;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * appcompat's AlertDialog.Builder under the short name the decompiled files use, built on the
 * framework AlertDialog: {@code f}/{@code g} set the title, {@code c} the positive button,
 * {@code b} the negative one, {@code h} shows the dialog; {@code G} holds the params.
 */
public final class k_2 {
    public final h_2 G;
    private final int theme;

    public k_2(Context context, int theme) {
        this.G = new h_2(context);
        this.theme = theme;
    }

    public final k_2 f(int titleId) {
        G.e = G.a.getText(titleId);
        return this;
    }

    public final k_2 g(CharSequence title) {
        G.e = title;
        return this;
    }

    public final k_2 c(int textId, DialogInterface.OnClickListener listener) {
        G.g = G.a.getText(textId);
        G.h = listener;
        return this;
    }

    public final k_2 b(int textId) {
        G.i = G.a.getText(textId);
        G.j = null;
        return this;
    }

    public final AlertDialog h() {
        AlertDialog.Builder builder = new AlertDialog.Builder(G.a, theme);
        if (G.e != null) builder.setTitle(G.e);
        if (G.f != null) builder.setMessage(G.f);
        if (G.o != null) builder.setView(G.o);
        if (G.l != null) builder.setItems(G.l, G.n);
        if (G.g != null) builder.setPositiveButton(G.g, G.h);
        if (G.i != null) builder.setNegativeButton(G.i, G.j);
        return builder.show();
    }
}
