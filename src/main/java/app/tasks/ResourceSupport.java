package app.tasks;

import android.graphics.Typeface;

/** androidx.core's ResourcesCompat.FontCallback under the name the decompiled files use. */
public abstract class ResourceSupport {
    public abstract void onTypefaceLoaded(Typeface typeface);
}
