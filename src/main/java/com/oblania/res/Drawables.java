package com.oblania.res;

import com.oblania.app.R;

/** The app's drawables under the names that the code uses. */
public final class Drawables {
    /**
     * Aliasing the generated R field means a renamed resource fails to compile here rather than at
     * each use.
     */
    public static final int app_icon = R.drawable.app_icon;
}
