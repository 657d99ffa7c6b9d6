package i6;

/** A Function1 lambda under the short name the decompiled files use (the pairing screen's QR filter). */
public interface b_2 extends w6.l_2 {
}
