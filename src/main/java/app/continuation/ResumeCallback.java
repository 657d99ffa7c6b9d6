package app.continuation;

/** kotlin.coroutines.Continuation under the name the decompiled files use (see o6.e_2). */
public interface ResumeCallback extends o6.e_2 {
}
