package app.mlkit.internal;

/** The control message base (app.protocol.Message) under its short name; {@code a} builds the JSON object. */
public abstract class i0_2 extends app.protocol.Message {

    public abstract r7.c_2 a();

    @Override
    public final r7.c_2 toMap() {
        return a();
    }
}
