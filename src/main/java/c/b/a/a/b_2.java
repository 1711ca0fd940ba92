package c.b.a.a;

import com.oblania.app.R;

/** The theme attributes that the theme overlay reads. */
public final class b_2 {
    /** The theme read beside android:theme. */
    public static final int D = R.attr.theme;
    /** The theme overlay that a style names. */
    public static final int t = R.attr.themeOverlay;
}
