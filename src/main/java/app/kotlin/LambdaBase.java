package app.kotlin;

/** kotlin.jvm.internal.Lambda under the name the decompiled files use. */
public abstract class LambdaBase extends kotlin.jvm.internal.Lambda<Object> {

    protected LambdaBase(int arity) {
        super(arity);
    }
}
