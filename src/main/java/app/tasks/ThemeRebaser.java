package app.tasks;

import android.content.res.Resources;

public abstract class ThemeRebaser {
    /**
     * Resources.Theme.rebase exists only from API 29, so callers must check the SDK level first.
     */
    public static void rebaseTheme(Resources.Theme theme) {
        theme.rebase();
    }
}
