package w6;

/** kotlin.jvm.functions.Function1 under the name the decompiled files use. */
public interface l_2 extends kotlin.jvm.functions.Function1<Object,Object> {
}
