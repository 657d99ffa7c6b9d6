package l6;

/** kotlin.Lazy under the short name the decompiled files use. */
public interface f_2 extends kotlin.Lazy<Object> {
}
