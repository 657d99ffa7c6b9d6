/*
 * Holds two lookup tables, indexed by enum ordinal, that turn record states and storage providers
 * into fixed small numbers. Each table is sized to its enum's current count of constants and is
 * filled once, in the static initializer, when the class is first used.
 */
package app.ui.handlers;

import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.streaming.RecordUploadService;

public abstract class RecordStateProviderSwitchMaps {
    public static final int[] $SwitchMap$com$evdavio$streaming$RecordUploadService$RecordState;
    public static final int[] $SwitchMap$com$wellaria$sdk$S3DirectUploader$StorageProvider;

    static {
        int[] recordStateMap = new int[RecordUploadService.RecordState.values().length];
        try {
            // Entries 1 to 5 follow the order of these statements, not the enum's declaration
            // order, and any constant not listed reads 0. A NoSuchFieldError, raised if a named
            // constant is absent from the enum at runtime, is swallowed so the remaining entries
            // are still filled.
            recordStateMap[RecordUploadService.RecordState.RECORDING.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            recordStateMap[RecordUploadService.RecordState.DRAINING.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            recordStateMap[RecordUploadService.RecordState.DONE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            recordStateMap[RecordUploadService.RecordState.IDLE.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            recordStateMap[RecordUploadService.RecordState.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$evdavio$streaming$RecordUploadService$RecordState = recordStateMap;
        int[] providerMap = new int[S3DirectUploader.StorageProvider.values().length];
        try {
            // S3 maps to 1 and CLOUDFLARE_R2 to 2, and any other provider reads 0.
            providerMap[S3DirectUploader.StorageProvider.S3.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            providerMap[S3DirectUploader.StorageProvider.CLOUDFLARE_R2.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$wellaria$sdk$S3DirectUploader$StorageProvider = providerMap;
    }
}
