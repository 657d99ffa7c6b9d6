/*
 * Holds the state that BondedUploadActivity.uploadDirect keeps across a suspension: the activity,
 * fields for its locals and a flag word; invokeSuspend resumes by calling uploadDirect again with
 * this object.
 */
package app.ui.handlers;

import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.ui.BondedUploadActivity;

import java.io.File;

import o6.e_2;
import q6.c_2;

public final class BondedUploadContinuation extends c_2 {
    public Object result;
    public UploadRequest parent;
    public Object key;
    public S3DirectUploader uploader;
    public File file;
    public Object resultValue;
    public int suspendFlags;
    public final BondedUploadActivity activity;

    public BondedUploadContinuation(BondedUploadActivity activity, e_2 completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.resultValue = result;
        // Sets the sign bit of suspendFlags and keeps its lower bits before this object goes back
        // to uploadDirect.
        this.suspendFlags |= Integer.MIN_VALUE;
        return BondedUploadActivity.uploadDirect(this.activity, null, null, this);
    }
}
