// Stand-in for Material Components' Slider (an AAR that this build cannot use): a SeekBar over
// valueFrom..valueTo in steps of stepSize. The layout gives the range with the framework attributes
// android:min, android:max, android:stepSize and the start value with android:value.
package com.google.android.material.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class Slider extends SeekBar {
    private static final int[] ATTRS = {android.R.attr.value, android.R.attr.max, android.R.attr.stepSize, android.R.attr.min};
    private final List<BaseOnChangeListener<Slider>> listeners = new ArrayList<>();
    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float stepSize = 0f;
    private float value = 0f;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            value = a.getFloat(0, 0f);
            valueTo = a.getFloat(1, 1f);
            stepSize = a.getFloat(2, 0f);
            valueFrom = a.getFloat(3, 0f);
            a.recycle();
        }
        syncBar();
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) setValueInternal(valueFrom + progress * unit(), true);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    private float unit() {
        return stepSize > 0f ? stepSize : (valueTo - valueFrom) / 100f;
    }

    private void syncBar() {
        if (valueTo > valueFrom) {
            // android:min and android:max also reach ProgressBar; the bar itself counts steps from 0.
            setMin(0);
            setMax(Math.round((valueTo - valueFrom) / unit()));
            setProgress(Math.round((value - valueFrom) / unit()));
        }
    }

    public float getValue() { return value; }

    public void setValue(float v) {
        if (v < valueFrom || v > valueTo) {
            throw new IllegalStateException("Slider value(" + v + ") must be within valueFrom(" + valueFrom + ") and valueTo(" + valueTo + ")");
        }
        setValueInternal(v, false);
    }

    private void setValueInternal(float v, boolean fromUser) {
        if (v == value) return;
        value = v;
        syncBar();
        for (BaseOnChangeListener<Slider> l : new ArrayList<>(listeners)) l.onValueChange(this, v, fromUser);
    }

    public float getValueFrom() { return valueFrom; }
    public float getValueTo() { return valueTo; }
    public float getStepSize() { return stepSize; }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addOnChangeListener(BaseOnChangeListener listener) {
        listeners.add((BaseOnChangeListener<Slider>) listener);
    }
}
