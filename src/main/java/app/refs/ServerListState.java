package app.refs;

/** kotlin.jvm.internal.Ref.ObjectRef: a captured, reassignable local (the server picker's option list). */
public final class ServerListState {
    public Object options;
}
