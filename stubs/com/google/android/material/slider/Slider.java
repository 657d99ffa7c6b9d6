// Stand-in for Material Components' Slider (an AAR this build cannot use): a SeekBar over a float range
// (valueFrom..valueTo, 1000 steps).
package com.google.android.material.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class Slider extends SeekBar {
    private float valueFrom = 0f;
    private float valueTo = 1f;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(1000);
    }

    public float getValue() {
        return valueFrom + (valueTo - valueFrom) * getProgress() / 1000f;
    }

    public void setValue(float value) {
        float span = valueTo - valueFrom;
        setProgress(span == 0f ? 0 : Math.round((value - valueFrom) / span * 1000f));
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
    }
}
