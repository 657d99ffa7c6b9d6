/*
 * Flow collector that passes each emitted RecordUploadService.RecordState, including null if one
 * is emitted, straight to the activity's updateUiForState and returns Unit.
 */
package app.ui.handlers;

import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;

public final class RecordStateCollector implements i7.b_2 {
    public final RecordUploadActivity activity;

    public RecordStateCollector(RecordUploadActivity recordUploadActivity) {
        this.activity = recordUploadActivity;
    }

    @Override
    public final Object b(Object obj, o6.e_2 continuation) {
        RecordUploadService.RecordState recordState = (RecordUploadService.RecordState) obj;
        this.activity.updateUiForState(recordState);
        return l6.j_2.a;
    }
}
