package w6;

/** kotlin.jvm.functions.Function0 under the name the decompiled files use. */
public interface a_2 extends kotlin.jvm.functions.Function0<Object> {
}
