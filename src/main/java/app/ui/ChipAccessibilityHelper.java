package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;
import com.evdavio.R;

import java.util.ArrayList;

import l1.i_2;

/**
 * Exposes the chip as virtual view 0 and its close icon as virtual view 1.
 */
public final class ChipAccessibilityHelper extends t1.b_2 {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final int n(float x, float y) {
        Chip chip = this.chip;
        // A point reports id 1 only when chip.d() holds and the point lies inside Chip.a(chip);
        // everything else resolves to the chip itself.
        return (chip.d() && Chip.a(chip).contains(x, y)) ? 1 : 0;
    }

    @Override
    public final void o(ArrayList virtualViewIds) {
        virtualViewIds.add(0);
        Chip chip = this.chip;
        if (chip.d()) {
            PresetRepository presetRepository = chip.J;
            // Id 1 is listed only when chip.J exists with p0 set and chip.M is non-null.
            if ((presetRepository != null && presetRepository.p0) && chip.M != null) {
                virtualViewIds.add(1);
            }
        }
    }

    @Override
    public final boolean s(int virtualViewId, int action, Bundle arguments) {
        boolean handled = false;
        // 16 is the click action
        if (action == 16) {
            Chip chip = this.chip;
            if (virtualViewId == 0) {
                return chip.performClick();
            }
            // Returns true only if a click listener ran; the W.x call still happens when a0_3 is
            // set. Other actions and ids return false.
            if (virtualViewId == 1) {
                chip.playSoundEffect(0);
                View.OnClickListener listener = chip.M;
                if (listener != null) {
                    listener.onClick(chip);
                    handled = true;
                }
                if (chip.a0_3) {
                    chip.W.x(1, 1);
                }
            }
        }
        return handled;
    }

    @Override
    public final void t(i_2 node) {
        Chip chip = this.chip;
        boolean checkable = chip.e();
        AccessibilityNodeInfo info = node.a;
        info.setCheckable(checkable);
        info.setClickable(chip.isClickable());
        node.h(chip.getAccessibilityClassName());
        info.setText(chip.getText());
    }

    @Override
    public final void u(int virtualViewId, i_2 node) {
        AccessibilityNodeInfo info = node.a;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                info.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                info.setContentDescription(chip.getContext()
                        .getString(R.string.mtrl_chip_close_icon_content_description,
                        !TextUtils.isEmpty(text) ? text : "").trim());
            }
            info.setBoundsInParent(Chip.b(chip));
            node.b(l1.d_2.e);
            info.setEnabled(chip.isEnabled());
        } else {
            // Any id other than 1 gets an empty description and the bounds in Chip.e0.
            info.setContentDescription("");
            info.setBoundsInParent(Chip.e0);
        }
    }

    @Override
    public final void v(int virtualViewId, boolean focused) {
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            // The focus flag is stored before refreshDrawableState so the redraw reads the new
            // value.
            chip.R = focused;
            chip.refreshDrawableState();
        }
    }
}
