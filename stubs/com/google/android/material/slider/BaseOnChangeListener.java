// Stand-in for Material Components' BaseOnChangeListener (an AAR that this build cannot use).
package com.google.android.material.slider;

public interface BaseOnChangeListener<S> {
    void onValueChange(S slider, float value, boolean fromUser);
}
