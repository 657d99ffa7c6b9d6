/*
 * Returns, on each get() call, a new result of transport.F for the name FIREBASE_ML_SDK, choosing
 * one of six format and encoder pairs by the index fixed at construction. Indexes 0, 2 and 4 pair
 * a json n2.b_2 with JsonEncoder.a, JsonSerializer.a or JsonTransform.a. Indexes 1 and 3 pair
 * proto with ProtoEncoder.b or ProtoSerializer.b.
 */
package app.mlkit.internal;

import app.ml.JsonSerializer;
import app.ml.ProtoSerializer;
import r3.JsonTransform;
import r3.ProtoTransform;

public final class TransportProvider implements w5.b_2 {
    public final int index;
    public final f.f_2 transport;

    public TransportProvider(f.f_2 transport, int index) {
        this.index = index;
        this.transport = transport;
    }

    @Override
    public final Object get() {
        Object transportWithContext;
        int i = this.index;
        f.f_2 transport = this.transport;
        switch (i) {
            case 0:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("json"), JsonEncoder.a);
                return transportWithContext;
            case 1:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("proto"), ProtoEncoder.b);
                return transportWithContext;
            case 2:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("json"), JsonSerializer.a);
                return transportWithContext;
            case 3:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("proto"), ProtoSerializer.b);
                return transportWithContext;
            case 4:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("json"), JsonTransform.a);
                return transportWithContext;
            // Every index outside 0 to 4, including 5 and any negative value, ends up here and
            // uses proto with ProtoTransform.b.
            default:
                transportWithContext = transport.F("FIREBASE_ML_SDK", new n2.b_2("proto"), ProtoTransform.b);
                return transportWithContext;
        }
    }
}
