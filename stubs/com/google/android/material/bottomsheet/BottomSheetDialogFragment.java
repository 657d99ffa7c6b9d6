// Stand-in for Material Components' BottomSheetDialogFragment (an AAR that cannot be had here):
// a DialogFragment (under the short name the app's files use for it), its content shown in a dialog
// of the theme getTheme() names.
package com.google.android.material.bottomsheet;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public class BottomSheetDialogFragment extends scan.o_2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getTheme());
    }
}
