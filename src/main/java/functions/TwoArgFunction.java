package functions;

/** kotlin.jvm.functions.Function2 under the name the decompiled files use. */
public interface TwoArgFunction extends kotlin.jvm.functions.Function2<Object,Object,Object> {
}
