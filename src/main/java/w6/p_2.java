package w6;

/** kotlin.jvm.functions.Function2 under the name the decompiled files use. */
public interface p_2 extends kotlin.jvm.functions.Function2<Object,Object,Object> {
}
