package l6;

import java.util.Objects;

/** kotlin.Pair under the short name the decompiled files use: {@code d} first, {@code e} second. */
public final class c_2 {
    public final Object d;
    public final Object e;

    public c_2(Object first, Object second) {
        this.d = first;
        this.e = second;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof c_2 && Objects.equals(d, ((c_2) other).d) && Objects.equals(e, ((c_2) other).e);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d) * 31 + Objects.hashCode(e);
    }

    @Override
    public String toString() {
        return "(" + d + ", " + e + ")";
    }
}
