package continuations;

/** kotlin.coroutines.Continuation under the name the decompiled files use (see o6.e_2). */
public interface Continuation extends o6.e_2 {
}
