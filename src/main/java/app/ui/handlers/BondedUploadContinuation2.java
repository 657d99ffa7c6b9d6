/*
 * Saved state for one suspended run of BondedUploadActivity.uploadViaBond. The L$ and I$ fields
 * keep values across suspension points, result keeps the resume value, and label records where to
 * continue. invokeSuspend stores the result and re-enters uploadViaBond with this object.
 */
package app.ui.handlers;

import com.evdavio.ui.BondedUploadActivity;

/* Continuation state for BondedUploadActivity.uploadViaBond. */
public final class BondedUploadContinuation2 extends q6.c_2 {
    public Object L$0;
    public PickedFile L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Object L$5;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final BondedUploadActivity f$0;

    public BondedUploadContinuation2(BondedUploadActivity bondedUploadActivity, o6.e_2 continuation) {
        super(continuation);
        this.f$0 = bondedUploadActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the call as a resumption.
        this.label |= Integer.MIN_VALUE;
        return BondedUploadActivity.uploadViaBond(this.f$0, null, null, this);
    }
}
