package b.a.n;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Stand-in for AndroidX AppCompat's ContextThemeWrapper under its shrunk name, which no registry
 * here serves: a context in the given theme, whose id c() gives.
 */
public class d_2 extends ContextThemeWrapper {
    private final int themeResId;

    public d_2(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }

    public int c() {
        return themeResId;
    }
}
