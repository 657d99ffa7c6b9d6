/*
 * Copies the picked file into the bonded-upload activity's cache by calling copyUriToCache with
 * the file's uri and name, and hands back that call's result.
 */
package app.ui.handlers;

import com.evdavio.ui.BondedUploadActivity;

import l6.j_2;
import o6.e_2;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class BondedUploadStarter extends g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;
    public final PickedFile file;

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // Unlike the other handlers here, invoke returns invokeSuspend's result, so the caller
        // receives what copyUriToCache returned. The argument given to create is not stored.
        return ((BondedUploadStarter) create(obj, (e_2) continuation)).invokeSuspend(j_2.a);
    }

    public BondedUploadStarter(BondedUploadActivity bondedUploadActivity, PickedFile pickedFile, e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
        this.file = pickedFile;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new BondedUploadStarter(this.activity, this.file, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        return this.activity.copyUriToCache(this.file.uri, this.file.name);
    }
}
