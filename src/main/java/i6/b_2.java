package i6;

import kotlin.jvm.functions.Function1;

/** A Function1 lambda under the short name the decompiled files use (the pairing screen's QR filter). */
public interface b_2 extends Function1<Object, Object> {
}
