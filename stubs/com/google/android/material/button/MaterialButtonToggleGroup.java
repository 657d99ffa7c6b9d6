// Stand-in for Material Components' MaterialButtonToggleGroup (an AAR that this build cannot use): a
// horizontal LinearLayout of buttons of which one is checked at a time; a click checks that button.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialButtonToggleGroup extends LinearLayout {
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final List<OnButtonCheckedListener> listeners = new ArrayList<>();
    private int checkedId = View.NO_ID;

    public MaterialButtonToggleGroup(Context context) {
        this(context, null);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(v -> check(v.getId()));
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public int getCheckedButtonId() {
        return checkedId;
    }

    public void check(int id) {
        if (id == checkedId) return;
        int old = checkedId;
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            c.setActivated(c.getId() == id);
        }
        for (OnButtonCheckedListener l : new ArrayList<>(listeners)) {
            if (old != View.NO_ID) l.onButtonChecked(this, old, false);
            l.onButtonChecked(this, id, true);
        }
    }
}
