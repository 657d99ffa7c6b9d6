package z1;

import kotlin.jvm.functions.Function1;

/** A Function1 lambda under the short name the decompiled files use (the pairing screen's QR result). */
public interface h_2 extends Function1<Object, Object> {
}
