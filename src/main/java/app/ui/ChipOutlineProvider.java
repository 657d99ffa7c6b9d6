package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;

public final class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        PresetRepository presetRepository = this.chip.J;
        if (presetRepository != null) {
            presetRepository.getOutline(outline);
        } else {
            // With no chip.J there is nothing to outline; alpha 0 means the view casts no shadow.
            outline.setAlpha(0.0f);
        }
    }
}
