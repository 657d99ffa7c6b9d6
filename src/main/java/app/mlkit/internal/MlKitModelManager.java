/*
 * Collects per-app context for ML Kit model logging and requests. The constructor captures the
 * package name and app version, looks up a Dynamite module version for a library listed in the
 * optional-module table, and starts two callables on MLTaskExecutor. logDownloadFailure and
 * logEvent fill a LogEventBuilder and pass the built event to a LogTask on the worker executor.
 * buildRequestParams assembles a RequestParams from the stored values, a process-wide cached list
 * of device language tags and the instance id.
 */
package app.mlkit.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.common.sdkinternal.CommonUtils;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import g1.LocaleHelper;
import g1.LocaleListAdapter;
import g1.LocaleSequence;
import j.LogTask;
import m3.DynamiteHelper;
import app.multi.TypedHolder;
import x.RequestParams;

import java.util.Arrays;
import java.util.HashMap;

public final class MlKitModelManager {
    /**
     * Shared by every instance; buildRequestParams fills it on its first call under the class lock
     * and reuses it after that.
     */
    public static LanguageTags cachedLanguages;
    /**
     * Built from a single key/value pair; the constructor looks it up by library name and passes
     * the mapped value to DynamiteHelper.d.
     */
    public static final q_2 OPTIONAL_MODULES = q_2.a(1,
            new Object[]{"optional-module-barcode", "com.google.android.gms.vision.barcode"}, null);
    public final String packageName;
    public final String appVersion;
    public final SharedPrefManager sharedPrefManager;
    public final EventLogger logger;
    public final String libraryName;
    public final u3.k_2 modelHashTask;
    public final u3.k_2 instanceIdTask;
    public final int dynamiteVersion;

    public MlKitModelManager(Context context, SharedPrefManager sharedPrefManager, MlLogger mlLogger, String libraryName) {
        new HashMap<>();
        new HashMap<>();
        this.packageName = context.getPackageName();
        this.appVersion = CommonUtils.getAppVersion(context);
        this.sharedPrefManager = sharedPrefManager;
        this.logger = mlLogger;
        LoggingSetup.d();
        this.libraryName = libraryName;
        this.modelHashTask = MLTaskExecutor.getInstance().scheduleCallable(new DownloadHashCallable(0, this));
        // buildRequestParams reads this task's result once the task's f() check passes.
        this.instanceIdTask = MLTaskExecutor.getInstance().scheduleCallable(new InstanceIdCallable(sharedPrefManager, 0));
        q_2 optionalModules = OPTIONAL_MODULES;
        // For a library name not in the table this is -1, and buildRequestParams copies it into k
        // unchanged.
        this.dynamiteVersion = optionalModules.containsKey(libraryName)
                ? DynamiteHelper.d(context, (String) optionalModules.get(libraryName), false)
                : -1;
    }

    public final void logDownloadFailure(TypedHolder typedHolder, RemoteModel remoteModel, int failureCode) {
        LogEventBuilder builder = LogEvent.a();
        builder.c = false;
        builder.h |= 1;
        ModelType modelType = remoteModel.getModelType();
        // The null check comes after c and h are set, so a null model type throws before anything
        // is posted to the executor.
        if (modelType == null) {
            throw new NullPointerException("Null modelType");
        }
        builder.e = modelType;
        builder.f = ModelStatus.FAILED;
        builder.a = ModelEventCode.DOWNLOAD_FAILED;
        builder.g = failureCode;
        builder.h |= 4;
        LogEvent logEvent = builder.a();
        // Logging runs on the worker executor, so this method returns before the LogTask handles
        // the event.
        MLTaskExecutor.workerThreadExecutor().execute(new LogTask(this, typedHolder, logEvent, remoteModel, 2));
    }

    public final void logEvent(TypedHolder typedHolder, RemoteModel remoteModel, ModelEventCode modelEventCode, boolean downloaded, ModelType modelType, ModelStatus modelStatus) {
        LogEventBuilder builder = LogEvent.a();
        builder.c = downloaded;
        builder.h |= 1;
        // Unlike logDownloadFailure, this path leaves g unset and does not OR in bit 4; a null
        // modelType skips posting and throws at the end.
        if (modelType != null) {
            builder.e = modelType;
            builder.a = modelEventCode;
            builder.f = modelStatus;
            LogEvent logEvent = builder.a();
            MLTaskExecutor.workerThreadExecutor().execute(new LogTask(this, typedHolder, logEvent, remoteModel, 2));
            return;
        }
        throw new NullPointerException("Null modelType");
    }

    public final RequestParams buildRequestParams(String label, String detail) {
        RequestParams requestParams = new RequestParams();
        requestParams.a = this.packageName;
        requestParams.b = this.appVersion;
        LanguageTags languageTags;
        // Device locales are read once and cached as language tags.
        synchronized (MlKitModelManager.class) {
            languageTags = cachedLanguages;
            if (languageTags == null) {
                LocaleList localeList = LocaleHelper.a(Resources.getSystem().getConfiguration());
                LocaleSequence locales = new LocaleSequence(new LocaleListAdapter(localeList));
                Object[] tags = new Object[4];
                int count = 0;
                for (int index = 0; index < locales.c(); index++) {
                    String languageTagFromLocale = CommonUtils.languageTagFromLocale(locales.b(index));
                    // A null tag throws NullPointerException here, before it is stored in the
                    // array.
                    languageTagFromLocale.getClass();
                    int next = count + 1;
                    int length = tags.length;
                    // The array starts with 4 slots and is copied to the size SettingsBinding.a
                    // returns only when the next tag would not fit; for example, the fifth locale
                    // triggers the copy from length 4.
                    if (length < next) {
                        tags = Arrays.copyOf(tags, SettingsBinding.a(length, next));
                    }
                    tags[count] = languageTagFromLocale;
                    count = next;
                }
                // count is passed instead of tags.length because the array can have unfilled slots
                // at its end.
                languageTags = h_2.o(count, tags);
                cachedLanguages = languageTags;
            }
        }
        requestParams.e = languageTags;
        requestParams.h = Boolean.TRUE;
        requestParams.d = label;
        requestParams.c = detail;
        // Uses the background task's value when its f() check passes; otherwise it reads the id
        // from SharedPrefManager on the calling thread.
        requestParams.f = this.instanceIdTask.f() ? (String) this.instanceIdTask.e() : this.sharedPrefManager.getMlSdkInstanceId();
        Integer.valueOf(10).intValue();
        requestParams.j = 10;
        requestParams.k = this.dynamiteVersion;
        return requestParams;
    }
}
