package x6;

/** kotlin.jvm.internal.Lambda under the name the decompiled files use. */
public abstract class i_2 extends kotlin.jvm.internal.Lambda<Object> {

    protected i_2(int arity) {
        super(arity);
    }
}
