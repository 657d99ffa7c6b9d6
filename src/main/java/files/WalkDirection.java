package files;

/** kotlin.io.FileWalkDirection under the name the decompiled files use. */
public enum WalkDirection {
    TOP_DOWN,
    BOTTOM_UP
}
