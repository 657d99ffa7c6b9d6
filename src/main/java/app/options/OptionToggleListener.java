package app.options;

import com.google.android.material.button.MaterialButtonToggleGroup;

/** MaterialButtonToggleGroup.OnButtonCheckedListener as the app implements it: the checked button id and its state. */
public interface OptionToggleListener extends MaterialButtonToggleGroup.OnButtonCheckedListener {
    void onOptionToggled(int checkedId, boolean checked);

    @Override
    default void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        onOptionToggled(checkedId, isChecked);
    }
}
