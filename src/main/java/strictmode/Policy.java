package strictmode;

/** androidx.fragment's FragmentStrictMode.Policy under the name the decompiled files use. */
public final class Policy {
}
