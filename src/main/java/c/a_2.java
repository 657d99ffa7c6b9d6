package c;

import android.content.Intent;

/** androidx.activity.result.ActivityResult under the short name the decompiled files use: {@code d} the result code, {@code e} the data. */
public final class a_2 {
    public final int d;
    public final Intent e;

    public a_2(int resultCode, Intent data) {
        this.d = resultCode;
        this.e = data;
    }
}
