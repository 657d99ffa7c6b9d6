package support;

/** androidx.fragment's transition effect info under the name the decompiled files use: complete() ends it. */
public abstract class EffectRecord {
    public abstract void complete();
}
