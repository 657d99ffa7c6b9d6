/*
 * Coroutine body that runs when a bonded upload ends and writes the outcome to the
 * BondedUploadActivity screen. It first clears the activity's s3Uploader and uploading flag, then
 * picks one output: a summary card when retryCount is above 1 and the result list for the chosen
 * uploader has entries, a one-line status when retryCount is above 1 but that list is empty, or a
 * cancelled message when uploadFinished is set and retryCount is 1 or less. For the card it totals
 * per-file S3DirectUploader or ObupUploader results, chosen by isS3, into byte counts, checksum
 * tallies, throughput and overhead lines. invoke builds a fresh instance through create and runs
 * invokeSuspend on it directly.
 */
package app.ui.handlers;

import androidx.core.content.ContextCompat;

import android.view.View;

import com.wellaria.sdk.ObupUploader;
import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.R;
import com.evdavio.ui.BondedUploadActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.camera.ui.BondedUploadActivityBinding;
import app.coroutines.b0_2;
import l6.j_2;
import o6.e_2;
import app.mlkit.internal.f1_2;
import q.LogWriter;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class UploadSummaryCoroutine extends g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;
    /**
     * Chooses what the summary reads: pendingUris holding S3DirectUploader results when true,
     * pendingNames holding ObupUploader results when false.
     */
    public final boolean isS3;

    public UploadSummaryCoroutine(BondedUploadActivity bondedUploadActivity, boolean isS3, e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
        this.isS3 = isS3;
    }

    @Override
    public final e_2 create(Object value, e_2 completion) {
        // The new instance carries the same activity and isS3 with the new continuation; the value
        // argument is not used.
        return new UploadSummaryCoroutine(this.activity, this.isS3, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        UploadSummaryCoroutine coroutine = (UploadSummaryCoroutine) create((b0_2) value, (e_2) completion);
        j_2 unit = j_2.a;
        // The result of invokeSuspend is dropped and the same constant is returned instead.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ke.n(value);
        long cellBytes = 0;
        // The uploader reference and uploading flag are reset first, whichever branch follows,
        // before any text is written.
        this.activity.s3Uploader = null;
        this.activity.setUploading(false);
        ArrayList urisData = this.activity.pendingNames;
        ArrayList urisData2 = this.activity.pendingUris;
        boolean isS3 = this.isS3;
        // True when the list for the chosen mode has entries; the other list is not looked at.
        boolean hasResults = true ^ (isS3 ? urisData2.isEmpty() : urisData.isEmpty());
        if (this.activity.retryCount > 1 && hasResults) {
            BondedUploadActivityBinding binding = this.activity.binding;
            if (binding == null) {
                ke.o("binding");
                throw null;
            }
            // Within the card branch the status line is cleared unless uploadFinished is set.
            binding.statusText.setText(this.activity.uploadFinished ? "Upload cancelled." : "");
            BondedUploadActivityBinding binding2 = this.activity.binding;
            if (binding2 == null) {
                ke.o("binding");
                throw null;
            }
            // Progress is set to 100 whatever point the upload reached.
            binding2.uploadProgress.setProgress(100);
            BondedUploadActivityBinding binding3 = this.activity.binding;
            if (binding3 == null) {
                ke.o("binding");
                throw null;
            }
            binding3.summaryCard.setVisibility(View.VISIBLE);
            BondedUploadActivityBinding binding4 = this.activity.binding;
            if (binding4 == null) {
                ke.o("binding");
                throw null;
            }
            // The card replaces the progress and control
            // panels.
            binding4.progressPanel.setVisibility(View.GONE);
            BondedUploadActivityBinding binding5 = this.activity.binding;
            if (binding5 == null) {
                ke.o("binding");
                throw null;
            }
            binding5.controlsPanel.setVisibility(View.GONE);
            // uploadStartMillis is the start timestamp in milliseconds, so this value is
            // elapsed seconds, e.g. 12500 ms gives 12.5. It is zero or negative when that
            // timestamp is unset or ahead of the clock.
            double dCurrentTimeMillis = (System.currentTimeMillis() - this.activity.uploadStartMillis) / 1000.0d;
            StringBuilder sb = new StringBuilder();
            // The files line reads fileCount/retryCount, e.g. 3/4, with a failed-count suffix
            // added only when chunkCount is above zero.
            sb.append(this.activity.fileCount);
            sb.append('/');
            sb.append(this.activity.retryCount);
            sb.append(this.activity.chunkCount > 0 ? LogWriter.format("  • ", this.activity.chunkCount, " failed") : "");
            String string = sb.toString();
            // Becomes true only when no chunk failed and every result in the list reported a
            // checksum match; it drives the title text and colour below.
            boolean checksumMatch = false;
            String string2 = "";
            if (isS3) {
                ArrayList<S3DirectUploader.Result> arrayList = new ArrayList();
                for (Object obj : urisData2) {
                    // Bytes are summed over successful results only, while the wifi, cellular,
                    // parts and retries totals below sum over every result.
                    if (((S3DirectUploader.Result) obj).getSuccess()) {
                        arrayList.add((S3DirectUploader.Result) obj);
                    }
                }
                long optString = 0;
                for (S3DirectUploader.Result result : arrayList) {
                    optString += result.getBytes();
                }
                long wifiBytes = 0;
                for (S3DirectUploader.Result resultResult : (ArrayList<S3DirectUploader.Result>) urisData2) {
                    wifiBytes += resultResult.getWifiBytes();
                }
                for (S3DirectUploader.Result result : (ArrayList<S3DirectUploader.Result>) urisData2) {
                    cellBytes += result.getCellBytes();
                }
                Iterator it = urisData2.iterator();
                int numParts = 0;
                while (it.hasNext()) {
                    numParts += ((S3DirectUploader.Result) it.next()).getNumParts();
                }
                Iterator it2 = urisData2.iterator();
                int retries = 0;
                while (it2.hasNext()) {
                    retries += ((S3DirectUploader.Result) it2.next()).getRetries();
                }
                // Counts checksum matches across all results, failed ones included.
                int intValue = 0;
                if (!urisData2.isEmpty()) {
                    Iterator it3 = urisData2.iterator();
                    while (it3.hasNext()) {
                        if (((S3DirectUploader.Result) it3.next()).getChecksumMatch() && ++intValue < 0) {
                            f1_2.v();
                            throw null;
                        }
                    }
                }
                // Without elapsed wall-clock time, fall back to the summed per-file durations
                if (!(dCurrentTimeMillis > 0.0d)) {
                    Iterator it4 = urisData2.iterator();
                    double dSum = 0.0d;
                    while (it4.hasNext()) {
                        dSum += ((S3DirectUploader.Result) it4.next()).getSeconds();
                    }
                    dCurrentTimeMillis = dSum;
                }
                // Megabits per second from successful bytes: bytes times 8, divided by a million,
                // divided by seconds, e.g. 25,000,000 bytes over 10 s gives 20.0 Mbps; zero when
                // no time is known.
                double dRound1 = dCurrentTimeMillis > 0.0d ? (8 * optString) / 1E06 / dCurrentTimeMillis : 0.0d;
                if (this.activity.chunkCount == 0 && !urisData2.isEmpty() && intValue == urisData2.size()) {
                    checksumMatch = true;
                }
                StringBuilder sb2 = new StringBuilder();
                sb2.append("files      : ");
                sb2.append(string);
                sb2.append('\n');
                // The denominator is the full result count, so unverified files show as a lower
                // ratio, e.g. 3/4 verified.
                sb2.append("checksums  : " + intValue + "/" + urisData2.size() + " verified");
                sb2.append('\n');
                // String.format uses the default locale, so the decimal separator can differ from
                // device to device.
                String str = String.format("aggregate  : %.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(dRound1)}, 1));
                ke.e("format(...)", str);
                sb2.append(str);
                sb2.append('\n');
                sb2.append("wifi       : " + BondedUploadActivity.formatBytes(wifiBytes));
                sb2.append('\n');
                sb2.append("cellular   : " + BondedUploadActivity.formatBytes(cellBytes));
                sb2.append('\n');
                // Shows the elapsed or fallback seconds to two decimals and the successful byte
                // total through formatBytes.
                String timeLine = String.format("time       : %.2fs   total " + BondedUploadActivity.formatBytes(optString), Arrays.copyOf(new Object[]{Double.valueOf(dCurrentTimeMillis)}, 1));
                ke.e("format(...)", timeLine);
                sb2.append(timeLine);
                sb2.append('\n');
                // Parts and retries, like the wifi and cellular lines, appear only in the S3
                // summary.
                sb2.append("parts " + numParts + "   retries " + retries);
                string2 = sb2.toString();
                ke.e("toString(...)", string2);
            } else {
                ArrayList<ObupUploader.Result> arrayList2 = new ArrayList();
                for (Object obj2 : urisData) {
                    if (((ObupUploader.Result) obj2).getSuccess()) {
                        arrayList2.add((ObupUploader.Result) obj2);
                    }
                }
                // The Obup branch sums successful bytes the same way but has no wifi, cellular,
                // parts or retries lines; it adds an average overhead line instead.
                long optString2 = 0;
                for (ObupUploader.Result result2 : arrayList2) {
                    optString2 += result2.getBytes();
                }
                int intValue2 = 0;
                if (!urisData.isEmpty()) {
                    Iterator it5 = urisData.iterator();
                    while (it5.hasNext()) {
                        if (((ObupUploader.Result) it5.next()).getChecksumMatch() && ++intValue2 < 0) {
                            f1_2.v();
                            throw null;
                        }
                    }
                }
                // Without elapsed wall-clock time, fall back to the summed per-file durations
                if (!(dCurrentTimeMillis > 0.0d)) {
                    Iterator it6 = urisData.iterator();
                    double dSum2 = 0.0d;
                    while (it6.hasNext()) {
                        dSum2 += ((ObupUploader.Result) it6.next()).getSeconds();
                    }
                    dCurrentTimeMillis = dSum2;
                }
                // Same throughput formula as the S3 branch, applied to the Obup byte total.
                double dRound12 = dCurrentTimeMillis > 0.0d ? (8 * optString2) / 1E06 / dCurrentTimeMillis : 0.0d;
                double avgOverhead = 0.0d;
                // Overhead is the mean of getOverheadPercent over successful results only, e.g.
                // 2.0 and 4.0 give 3.0; with no successes it stays 0.
                if (!arrayList2.isEmpty()) {
                    Iterator it7 = arrayList2.iterator();
                    double dSum3 = 0.0d;
                    while (it7.hasNext()) {
                        dSum3 += ((ObupUploader.Result) it7.next()).getOverheadPercent();
                    }
                    avgOverhead = dSum3;
                    avgOverhead /= arrayList2.size();
                }
                if (this.activity.chunkCount == 0 && !urisData.isEmpty() && intValue2 == urisData.size()) {
                    checksumMatch = true;
                }
                StringBuilder sb4 = new StringBuilder();
                sb4.append("files      : ");
                sb4.append(string);
                sb4.append('\n');
                sb4.append("checksums  : " + intValue2 + "/" + urisData.size() + " verified");
                sb4.append('\n');
                String str2 = String.format("aggregate  : %.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(dRound12)}, 1));
                ke.e("format(...)", str2);
                sb4.append(str2);
                sb4.append('\n');
                String timeLine2 = String.format("time       : %.2fs   total " + BondedUploadActivity.formatBytes(optString2), Arrays.copyOf(new Object[]{Double.valueOf(dCurrentTimeMillis)}, 1));
                ke.e("format(...)", timeLine2);
                sb4.append(timeLine2);
                sb4.append('\n');
                // The doubled percent sign prints one literal % after the one-decimal value.
                String str3 = String.format("avg overhead: %.1f%%", Arrays.copyOf(new Object[]{Double.valueOf(avgOverhead)}, 1));
                ke.e("format(...)", str3);
                sb4.append(str3);
                string2 = sb4.toString();
                ke.e("toString(...)", string2);
            }
            BondedUploadActivityBinding binding6 = this.activity.binding;
            if (binding6 == null) {
                ke.o("binding");
                throw null;
            }
            // Without full verification the title falls back to the counts, e.g. "3/4 UPLOADED".
            binding6.summaryTitle.setText(checksumMatch ? "ALL UPLOADS VERIFIED ✓" : this.activity.fileCount + "/" + this.activity.retryCount + " UPLOADED");
            BondedUploadActivityBinding binding7 = this.activity.binding;
            if (binding7 == null) {
                ke.o("binding");
                throw null;
            }
            // The colour follows the same flag: status_connected when verified, status_error
            // otherwise.
            binding7.summaryTitle.setTextColor(ContextCompat.getColor(this.activity, checksumMatch ? R.color.status_connected : R.color.status_error));
            BondedUploadActivityBinding binding8 = this.activity.binding;
            if (binding8 == null) {
                ke.o("binding");
                throw null;
            }
            binding8.summaryDetails.setText(string2);
        } else if (this.activity.retryCount > 1) {
            BondedUploadActivityBinding binding9 = this.activity.binding;
            if (binding9 == null) {
                ke.o("binding");
                throw null;
            }
            String str4 = this.activity.uploadFinished ? "Cancelled. " : "";
            StringBuilder sb7 = new StringBuilder();
            sb7.append(str4);
            sb7.append(this.activity.fileCount);
            sb7.append('/');
            sb7.append(this.activity.retryCount);
            sb7.append(" uploaded");
            sb7.append(this.activity.chunkCount > 0 ? LogWriter.format(" • ", this.activity.chunkCount, " failed") : "");
            binding9.statusText.setText(sb7.toString());
        } else if (this.activity.uploadFinished) {
            BondedUploadActivityBinding binding10 = this.activity.binding;
            if (binding10 == null) {
                ke.o("binding");
                throw null;
            }
            binding10.statusText.setText("Upload cancelled.");
        }
        return j_2.a;
    }
}
