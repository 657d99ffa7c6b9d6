package files;

import java.io.File;

/** kotlin.io.FileTreeWalk (a bottom-up walk of a file tree) under the name the decompiled files use. */
public final class FileSource {
    public final File start;
    public final WalkDirection direction;

    public FileSource(File start) {
        this(start, WalkDirection.BOTTOM_UP);
    }

    public FileSource(File start, WalkDirection direction) {
        this.start = start;
        this.direction = direction;
    }
}
