package app.tasks;

import androidx.core.content.ContextCompat;

import android.view.View;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.wellaria.sdk.ObupUploader;
import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.R;
import com.evdavio.streaming.UvcCameraManager;
import com.evdavio.ui.BondedUploadActivity;
import com.evdavio.ui.StreamingActivity;

import app.control.CameraPreviewController;
import app.camera.ui.BondedUploadActivityBinding;
import app.camera.ui.CameraScreenBinding;
import app.ui.handlers.BondedUploadRunnable;
import handlers.BondConfigHandler;



import com.google.android.material.snackbar.Snackbar;

import app.ml.ke;

import strictmode.Policy;
import strictmode.PolicyViolation;
import strictmode.StrictChecks;

import kotlin.text.StringsKt;

import support.ContextRunnable;
import support.EffectRecord;


import transition.PendingOperation;
import transition.TransitionRecord;

import java.util.Arrays;
import java.util.Random;

/**
 * Runs one of several unrelated actions, chosen by kind. The types of first and second depend on
 * kind, and a mismatch fails with a ClassCastException at the cast for that case.
 */
public final class UiTaskRunnable implements Runnable {

    public final Object first;
    public final int kind;
    public final Object second;

    public UiTaskRunnable(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        String matchLabel = "MATCH";
        // In case 8 both empty and verifiedLabel are reassigned, so neither holds its starting
        // text after that point.
        String empty = "";
        String verifiedLabel = "UPLOAD VERIFIED ✓";
        int i = this.kind;
        Object first = this.first;
        Object item = this.second;
        switch (i) {
            // Any kind without its own case, including 2, falls through to the default branch and
            // must carry a StreamingActivity and a UsbDevice.
            case 0:
                ((ResourceSupport) first).onTypefaceLoaded((Typeface) item);
                return;
            case 1:
                EffectRecord transitionInfo = (TransitionRecord) first;
                PendingOperation operation = (PendingOperation) item;
                ke.f("$transitionInfo", transitionInfo);
                ke.f("$operation", operation);
                transitionInfo.complete();
                // The verbose line is written only when that level is loggable for the
                // FragmentManager tag. Either way, completion has already happened above.
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "Transition for operation " + operation + " has completed");
                    return;
                }
                return;
            case 3:
                String str = (String) first;
                PolicyViolation violation = (PolicyViolation) item;
                Policy policy = StrictChecks.policy;
                ke.f("$violation", violation);
                // Logged before the throw so the policy and the fragment string reach logcat even
                // if nothing catches the violation. This case never returns normally.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + str, violation);
                throw violation;
            case 4:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) first;
                Context context = (Context) item;
                profileInstallerInitializer.getClass();
                Handler handler;
                // Both branches target the main looper, so the ContextRunnable always runs on the
                // main thread.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Run the background task after 5 s plus a random extra delay.
                int delay = new Random().nextInt(Math.max(1000, 1));
                // nextInt(1000) returns 0 to 999, so the total delay is 5000 to 5999 ms.
                handler.postDelayed(new ContextRunnable(context, 1), delay + 5000);
                return;
            case 5:
                JobService jobInfoSchedulerService = (JobInfoSchedulerService) first;
                JobParameters jobParameters = (JobParameters) item;
                int jobServiceFlag = JobInfoSchedulerService.F;
                // False means the job is reported finished without asking the scheduler to
                // reschedule it.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 6:
                CameraPreviewController cameraPreviewController = (CameraPreviewController) first;
                String rawValue = (String) item;
                ke.f("this$0", cameraPreviewController);
                ke.f("$rawValue", rawValue);
                cameraPreviewController.onReady.invoke(rawValue);
                return;
            case 7:
                BondedUploadActivity bondedUploadActivity = (BondedUploadActivity) first;
                ObupUploader.Result result = (ObupUploader.Result) item;
                ke.f("this$0", bondedUploadActivity);
                ke.f("$r", result);
                // The result is stored before any view is touched, so it is kept even if a null
                // binding below ends the run early.
                bondedUploadActivity.pendingNames.add(result);
                BondedUploadActivityBinding bondedUploadActivityBinding = bondedUploadActivity.binding;
                // Binding is re-read and rechecked before every use. A null at any point ends the
                // run with a NullPointerException, leaving the views already updated in place.
                if (bondedUploadActivityBinding == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding.uploadProgress.setProgress(100);
                BondedUploadActivityBinding bondedUploadActivityBinding2 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding2.progressLabel.setText("");
                BondedUploadActivityBinding bondedUploadActivityBinding3 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding3 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding3.resultPanel.setVisibility(View.VISIBLE);
                boolean success = result.getSuccess();
                BondedUploadActivityBinding bondedUploadActivityBinding4 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding4 == null) {
                    ke.o("binding");
                    throw null;
                }
                // On success the text is only the verified label. On failure it starts with
                // "FAILED — " and the status name, and the mismatch suffix is added only when the
                // checksums differ.
                bondedUploadActivityBinding4.resultStatus.setText(!success ? "FAILED — " + result.getStatusName() + (!result.getChecksumMatch() ? "  (CHECKSUM MISMATCH)" : empty) : verifiedLabel);
                BondedUploadActivityBinding bondedUploadActivityBinding5 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding5 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding5.resultStatus.setTextColor(ContextCompat.getColor(bondedUploadActivity, success ? R.color.status_connected : R.color.status_error));
                BondedUploadActivityBinding bondedUploadActivityBinding6 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding6 == null) {
                    ke.o("binding");
                    throw null;
                }
                StringBuilder sb = new StringBuilder();
                // String.format uses the default locale, so the decimal separator may be a comma.
                // Effective 12.34 and wire 15.0 give "throughput : 12.3 Mbps (wire 15.0)".
                String format = String.format("throughput : %.1f Mbps (wire %.1f)", Arrays.copyOf(new Object[]{Double.valueOf(result.getEffectiveMbps()), Double.valueOf(result.getWireMbps())}, 2));
                ke.e("format(...)", format);
                sb.append(format).append('\n');
                // %% prints a literal percent sign. Seconds 3.456 and overhead 7.25 give "time
                // : 3.46s   overhead 7.3%".
                String format2 = String.format("time       : %.2fs   overhead %.1f%%", Arrays.copyOf(new Object[]{Double.valueOf(result.getSeconds()), Double.valueOf(result.getOverheadPercent())}, 2));
                ke.e("format(...)", format2);
                String details = sb.append(format2).append('\n')
                        .append("bytes      : ").append(BondedUploadActivity.formatBytes(result.getBytes())).append('\n')
                        .append("checksum   : ").append(!result.getChecksumMatch() ? "MISMATCH" : matchLabel).append('\n')
                        .append("client sha : ").append(StringsKt.take(result.getClientSha256(), 16)).append("…").append('\n')
                        .append("server sha : ").append(StringsKt.take(result.getServerSha256(), 16)).append("…").toString();
                ke.e("toString(...)", details);
                bondedUploadActivityBinding6.resultDetails.setText(details);
                // A blank destination hides both the label and the detail. Otherwise both are
                // shown, so leftovers from an earlier result never stay on screen.
                if (StringsKt.isBlank(result.getDestinationDetail())) {
                    BondedUploadActivityBinding bondedUploadActivityBinding7 = bondedUploadActivity.binding;
                    if (bondedUploadActivityBinding7 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    bondedUploadActivityBinding7.destinationLabel.setVisibility(View.GONE);
                    BondedUploadActivityBinding bondedUploadActivityBinding8 = bondedUploadActivity.binding;
                    if (bondedUploadActivityBinding8 != null) {
                        bondedUploadActivityBinding8.destinationDetail.setVisibility(View.GONE);
                        return;
                    } else {
                        ke.o("binding");
                        throw null;
                    }
                }
                BondedUploadActivityBinding bondedUploadActivityBinding9 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding9 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding9.destinationLabel.setVisibility(View.VISIBLE);
                BondedUploadActivityBinding bondedUploadActivityBinding10 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding10 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding10.destinationDetail.setVisibility(View.VISIBLE);
                BondedUploadActivityBinding bondedUploadActivityBinding11 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding11 != null) {
                    bondedUploadActivityBinding11.destinationDetail.setText(result.getDestinationDetail());
                    return;
                } else {
                    ke.o("binding");
                    throw null;
                }
            case 8:
                BondedUploadActivity bondedUploadActivity2 = (BondedUploadActivity) first;
                S3DirectUploader.Result result2 = (S3DirectUploader.Result) item;
                ke.f("this$0", bondedUploadActivity2);
                ke.f("$r", result2);
                bondedUploadActivity2.pendingUris.add(result2);
                BondedUploadActivityBinding bondedUploadActivityBinding12 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding12 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding12.uploadProgress.setProgress(100);
                BondedUploadActivityBinding bondedUploadActivityBinding13 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding13 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding13.progressLabel.setText("");
                BondedUploadActivityBinding bondedUploadActivityBinding14 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding14 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding14.resultPanel.setVisibility(View.VISIBLE);
                boolean success2 = result2.getSuccess();
                BondedUploadActivityBinding bondedUploadActivityBinding15 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding15 == null) {
                    ke.o("binding");
                    throw null;
                }
                // On failure the status becomes "FAILED", or "FAILED  (NOT VERIFIED)" when the
                // checksum did not match.
                if (!success2) {
                    verifiedLabel = "FAILED".concat(!result2.getChecksumMatch() ? "  (NOT VERIFIED)" : empty);
                }
                bondedUploadActivityBinding15.resultStatus.setText(verifiedLabel);
                BondedUploadActivityBinding bondedUploadActivityBinding16 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding16 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding16.resultStatus.setTextColor(ContextCompat.getColor(bondedUploadActivity2, success2 ? R.color.status_connected : R.color.status_error));
                BondedUploadActivityBinding bondedUploadActivityBinding17 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding17 == null) {
                    ke.o("binding");
                    throw null;
                }
                StringBuilder sb2 = new StringBuilder();
                String format3 = String.format("throughput : %.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(result2.getEffectiveMbps())}, 1));
                ke.e("format(...)", format3);
                StringBuilder sb3 = sb2.append(format3).append('\n');
                String format4 = String.format("wifi       : %.1f Mbps  (%s)", Arrays.copyOf(new Object[]{Double.valueOf(result2.getWifiMbps()), BondedUploadActivity.formatBytes(result2.getWifiBytes())}, 2));
                ke.e("format(...)", format4);
                StringBuilder sb4 = sb3.append(format4).append('\n');
                String format5 = String.format("cellular   : %.1f Mbps  (%s)", Arrays.copyOf(new Object[]{Double.valueOf(result2.getCellMbps()), BondedUploadActivity.formatBytes(result2.getCellBytes())}, 2));
                ke.e("format(...)", format5);
                StringBuilder cellularBuilder = sb4.append(format5).append('\n');
                String format6 = String.format("time       : %.2fs   parts %d   retries %d", Arrays.copyOf(new Object[]{Double.valueOf(result2.getSeconds()), Integer.valueOf(result2.getNumParts()), Integer.valueOf(result2.getRetries())}, 3));
                ke.e("format(...)", format6);
                // The checksum line reads "not verified" rather than "MISMATCH" here.
                StringBuilder sb5 = cellularBuilder.append(format6).append('\n').append("bytes      : ").append(BondedUploadActivity.formatBytes(result2.getBytes())).append('\n').append("checksum   : ").append(!result2.getChecksumMatch() ? "not verified" : matchLabel).append('\n').append("client sha : ");
                sb5.append(StringsKt.take(result2.getClientSha256(), 16)).append("…").append('\n').append("server sha : ");
                // The server hash may be blank. In that case a dash is shown instead of a
                // shortened hash, and empty now holds that text.
                if (!StringsKt.isBlank(result2.getServerSha256())) {
                    empty = StringsKt.take(result2.getServerSha256(), 16).concat("…");
                } else {
                    empty = "—";
                }
                String details2 = sb5.append(empty).toString();
                ke.e("toString(...)", details2);
                bondedUploadActivityBinding17.resultDetails.setText(details2);
                if (StringsKt.isBlank(result2.getDestinationDetail())) {
                    BondedUploadActivityBinding bondedUploadActivityBinding18 = bondedUploadActivity2.binding;
                    if (bondedUploadActivityBinding18 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    bondedUploadActivityBinding18.destinationLabel.setVisibility(View.GONE);
                    BondedUploadActivityBinding bondedUploadActivityBinding19 = bondedUploadActivity2.binding;
                    if (bondedUploadActivityBinding19 != null) {
                        bondedUploadActivityBinding19.destinationDetail.setVisibility(View.GONE);
                        return;
                    } else {
                        ke.o("binding");
                        throw null;
                    }
                }
                BondedUploadActivityBinding bondedUploadActivityBinding20 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding20 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding20.destinationLabel.setVisibility(View.VISIBLE);
                BondedUploadActivityBinding bondedUploadActivityBinding21 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding21 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding21.destinationDetail.setVisibility(View.VISIBLE);
                BondedUploadActivityBinding bondedUploadActivityBinding22 = bondedUploadActivity2.binding;
                if (bondedUploadActivityBinding22 != null) {
                    bondedUploadActivityBinding22.destinationDetail.setText(result2.getDestinationDetail());
                    return;
                } else {
                    ke.o("binding");
                    throw null;
                }
            case 9:
                BondedUploadActivity bondedUploadActivity3 = (BondedUploadActivity) first;
                String line = (String) item;
                ke.f("this$0", bondedUploadActivity3);
                ke.f("$line", line);
                StringBuilder sb6 = bondedUploadActivity3.logBuilder;
                sb6.append(line);
                sb6.append('\n');
                // Keep the log from growing without bound.
                if (sb6.length() > 60000) {
                    // Trimming starts only above 60000 chars and cuts back to the last 50000. For
                    // example, 60010 chars lose the first 10010. The cut can fall mid-line.
                    sb6.delete(0, sb6.length() - 50000);
                }
                BondedUploadActivityBinding bondedUploadActivityBinding23 = bondedUploadActivity3.binding;
                if (bondedUploadActivityBinding23 == null) {
                    ke.o("binding");
                    throw null;
                }
                bondedUploadActivityBinding23.logText.setText(sb6);
                BondedUploadActivityBinding bondedUploadActivityBinding24 = bondedUploadActivity3.binding;
                if (bondedUploadActivityBinding24 == null) {
                    ke.o("binding");
                    throw null;
                }
                BondedUploadRunnable bondedUploadRunnable = new BondedUploadRunnable(bondedUploadActivity3, 1);
                // The scroll is posted, so it runs on a later pass of the view's queue, after this
                // setText has returned.
                bondedUploadActivityBinding24.logScroll.post(bondedUploadRunnable);
                return;
            case 10:
                BondConfigHandler valueDispatcher = (BondConfigHandler) first;
                String value = (String) item;
                ke.f("this$0", valueDispatcher);
                ke.f("$value", value);
                valueDispatcher.onValue.invoke(value);
                return;
            case 11:
                UvcCameraManager uvcCameraManager = (UvcCameraManager) first;
                StreamingActivity streamingActivity = (StreamingActivity) item;
                ke.f("$uvc", uvcCameraManager);
                ke.f("this$0", streamingActivity);
                // Fallback happens only when no device is held and none is listed. Otherwise the
                // external camera path is left as is.
                if (!uvcCameraManager.hasDevice() && uvcCameraManager.getDeviceList().isEmpty()) {
                    Log.w("StreamingActivity", "External camera enabled but no UVC device attached — falling back to internal camera");
                    streamingActivity.fallBackToInternalCamera();
                    return;
                }
                return;
            default:
                StreamingActivity streamingActivity2 = (StreamingActivity) first;
                UsbDevice device = (UsbDevice) item;
                ke.f("this$0", streamingActivity2);
                ke.f("$device", device);
                CameraScreenBinding cameraScreenBinding = streamingActivity2.binding;
                if (cameraScreenBinding == null) {
                    ke.o("binding");
                    throw null;
                }
                String productName = device.getProductName();
                // Devices that report no product name are shown as "USB Camera".
                Snackbar.make(cameraScreenBinding.rootView, "External camera connected: " + (productName != null ? productName : "USB Camera"), Snackbar.LENGTH_SHORT).show();
                return;
        }
    }
}
