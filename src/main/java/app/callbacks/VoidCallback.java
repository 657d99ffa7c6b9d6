package app.callbacks;

/** kotlin.jvm.functions.Function0 under the name the decompiled files use. */
public interface VoidCallback extends kotlin.jvm.functions.Function0<Object> {
}
