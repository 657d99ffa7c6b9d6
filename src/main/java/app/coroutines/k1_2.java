package app.coroutines;

/** kotlinx.coroutines.Job under the name the decompiled files use (see f7.k1_2). */
public interface k1_2 extends f7.k1_2 {
}
