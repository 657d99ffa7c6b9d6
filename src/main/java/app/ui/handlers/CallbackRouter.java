/*
 * Adapts one owner object to several unrelated callback interfaces. apply and a switch on variant,
 * and each branch casts target to a different type. y uses variant as an exposure compensation
 * index and queues work on the camera control's executor. d passes variant to SideSheetBehavior.v,
 * onActivityResult forwards to a new ActivityResultRouter built from the same pair, and create
 * treats target as an OkHttp EventListener. target must match the type the called method casts to,
 * or a ClassCastException follows.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.evdavio.wellaria.BoosterJoinPayload;
import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.RecordUploadActivity;
import com.evdavio.ui.StreamingActivity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import app.camera.ui.CameraScreenBinding;
import app.camera.ui.RecordUploadActivityBinding;
import app.logging.FileLogger;
import app.ml.ke;

// One class serving several callback interfaces; variant picks the behaviour, target is the owner object.
public final class CallbackRouter implements c.b_2, EventListener.Factory, b0.a_2, q0.i_2, l1.s_2, y.o0_2 {
    /**
     * Chooses the case in apply and a (0, 1, anything else). It also serves as the index in y and
     * as the argument passed to v in d.
     */
    public final int variant;
    public final Object target;

    public CallbackRouter(int i, Object obj) {
        this.variant = i;
        this.target = obj;
    }

    @Override
    public y4.a_2 apply(Object obj) {
        int i = this.variant;
        Object obj2 = this.target;
        switch (i) {
            case 0: {
                q.i0_2 exposureController = (q.i0_2) obj2;
                Boolean enabled = (Boolean) obj;
                exposureController.getClass();
                // A null or false argument returns b0.f_2.d(null) at once, and only Boolean.TRUE
                // goes further.
                if (!Boolean.TRUE.equals(enabled)) {
                    return b0.f_2.d(null);
                }
                exposureController.getClass();
                q.g0_2 meteringRequest = new q.g0_2(1);
                Set set = q.n0_2.a;
                new q.l0_2(0L, meteringRequest);
                exposureController.getClass();
                throw null;
            }
            case 1: {
                q.m0_2 retryPolicy = (q.m0_2) obj2;
                int count = q.m0_2.b;
                retryPolicy.getClass();
                q.g0_2 meteringRequest2 = new q.g0_2(3);
                long delay = q.m0_2.a;
                Set set2 = q.n0_2.a;
                new q.l0_2(delay, meteringRequest2);
                retryPolicy.getClass();
                throw null;
            }
            // Any variant other than 0 or 1 ignores obj and returns the processor node's j field.
            default: {
                w.w_2 processorNode = (w.w_2) obj2;
                j0.d_2 state = j0.d_2.f;
                return processorNode.j;
            }
        }
    }

    @Override
    public void a(y.p0_2 imageReader) {
        try {
            switch (this.variant) {
                case 0: {
                    q.w2_2 zslControl = (q.w2_2) this.target;
                    zslControl.getClass();
                    try {
                        w.x0_2 image = imageReader.h();
                        // A null from h() is skipped. An IllegalStateException from h() is logged
                        // with its message and swallowed, so this branch never fails the reader
                        // callback.
                        if (image != null) {
                            zslControl.b.b(image);
                        }
                    } catch (IllegalStateException e) {
                        p3.m1_2.b("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
                    }
                    return;
                }
                case 1: {
                    w.b1_2 frameCounter = (w.b1_2) this.target;
                    // The counter is incremented while holding the lock object F, so concurrent
                    // callbacks don't lose counts. j(imageReader) runs after the lock is released.
                    synchronized (frameCounter.F) {
                        frameCounter.H++;
                    }
                    frameCounter.j(imageReader);
                    return;
                }
                default: {
                    x.h_2 captureNode = (x.h_2) this.target;
                    captureNode.getClass();
                    try {
                        AutoCloseable image2 = imageReader.h();
                        // An image acquired here is logged and closed at once. The null path and
                        // the IllegalStateException path both end by calling g5.r_2.a() and a_2.x
                        // on captureNode.G.
                        if (image2 != null) {
                            g5.r_2.a();
                            android.support.v4.media.session.a_2.x(captureNode.G);
                            p3.m1_2.a("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image2);
                            image2.close();
                        } else {
                            new w.t0_2("Failed to acquire latest image", null);
                            g5.r_2.a();
                            android.support.v4.media.session.a_2.x(captureNode.G);
                        }
                    } catch (IllegalStateException e2) {
                        new w.t0_2("Failed to acquire latest image", e2);
                        g5.r_2.a();
                        android.support.v4.media.session.a_2.x(captureNode.G);
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
            // close() may throw a checked exception; pass it on unchecked
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String y(q0.h_2 completer) {
        q.l1_2 cameraControl = (q.l1_2) this.target;
        // The completer and index go to a q.k1_2 run on the executor held in cameraControl.I. The
        // returned text is built from the index, so variant 2 gives
        // "setExposureCompensationIndex[2]".
        int index = this.variant;
        ((Executor) cameraControl.I).execute(new q.k1_2(cameraControl, completer, index, 0));
        return "setExposureCompensationIndex[" + index + "]";
    }

    @Override
    public void onActivityResult(Object obj) {
        // A new router is built for each result, with both fields passed through unchanged.
        new ActivityResultRouter(this.variant, this.target).onActivityResult(obj);
    }

    @Override // okhttp3.EventListener.Factory
    public EventListener create(Call call) {
        // Ignores variant. target must be an EventListener, which Util.a receives together with
        // the call.
        return Util.a((EventListener) this.target, call);
    }

    @Override
    public boolean d(View view) {
        int i = this.variant;
        SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
        // Always reports the view event as handled by returning true.
        sideSheetBehavior.v(i);
        return true;
    }

    /**
     * The cast to T is unchecked under type erasure, so any Throwable, checked ones included,
     * propagates without being wrapped or declared. The RuntimeException return type exists only
     * so callers can write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
