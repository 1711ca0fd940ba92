package androidx.appcompat.view;

import android.content.Context;

/**
 * Stand-in for AndroidX AppCompat's ContextThemeWrapper, which no registry here serves: a context
 * in the given theme, whose id getThemeResId() gives.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    private final int themeResId;

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }

    public int getThemeResId() {
        return themeResId;
    }
}
