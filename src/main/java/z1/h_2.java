package z1;

/** A Function1 lambda under the short name the decompiled files use (the pairing screen's QR result). */
public interface h_2 extends w6.l_2 {
}
