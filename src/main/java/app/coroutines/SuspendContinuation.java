package app.coroutines;

/** kotlin.coroutines.Continuation under the name the decompiled files use (see o6.e_2). */
public interface SuspendContinuation extends o6.e_2 {
}
