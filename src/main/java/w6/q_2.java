package w6;

/** kotlin.jvm.functions.Function3 under the name the decompiled files use. */
public interface q_2 extends kotlin.jvm.functions.Function3<Object,Object,Object,Object> {
}
