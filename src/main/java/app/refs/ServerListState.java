package app.refs;

/** kotlin.jvm.internal.Ref.ObjectRef (a captured var) under the name the decompiled files use; {@code options} is its element. */
public final class ServerListState {
    public Object options;

    public ServerListState() {}

    public ServerListState(Object options) {
        this.options = options;
    }
}
