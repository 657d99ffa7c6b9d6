package w6;

/**
 * kotlin.jvm.functions.Function4 under the short name the decompiled files use; {@code d} is the
 * typed invoke of a (ByteArray, Int, Int, Long) callback, which invoke hands on to.
 */
public interface r_2 extends kotlin.jvm.functions.Function4<Object, Object, Object, Object, Object> {

    Object d(Object data, Integer offset, Integer length, Long timestamp);

    @Override
    default Object invoke(Object data, Object offset, Object length, Object timestamp) {
        return d(data, (Integer) offset, (Integer) length, (Long) timestamp);
    }
}
