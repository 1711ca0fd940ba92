package com.oblania.res;

import com.oblania.app.R;

/** The app's layouts under the names that the code uses. */
public final class Layouts {
    /**
     * Each constant aliases a generated R layout, so a renamed layout fails to compile here.
     */
    public static final int activity_web_view = R.layout.activity_web_view;
    public static final int activity_migrate = R.layout.activity_migrate;
}
