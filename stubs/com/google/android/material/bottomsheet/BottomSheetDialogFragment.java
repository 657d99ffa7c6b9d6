// Stand-in for Material Components' BottomSheetDialogFragment (an AAR that cannot be had here):
// the framework DialogFragment, its content shown in a dialog of the theme getTheme() names.
package com.google.android.material.bottomsheet;

import android.app.DialogFragment;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class BottomSheetDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getTheme());
    }
}
