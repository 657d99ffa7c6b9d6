package files;

import java.io.File;
import java.util.Iterator;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

/** kotlin.io.FileTreeWalk's iterator under the name the decompiled files use. */
public final class FileTreeWalker implements Iterator<File> {
    private final Iterator<File> files;

    public FileTreeWalker(FileSource source) {
        FileWalkDirection direction = source.direction == WalkDirection.TOP_DOWN ? FileWalkDirection.TOP_DOWN : FileWalkDirection.BOTTOM_UP;
        this.files = FilesKt.walk(source.start, direction).iterator();
    }

    @Override
    public boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public File next() {
        return files.next();
    }
}
