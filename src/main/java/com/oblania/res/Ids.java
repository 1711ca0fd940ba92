/*
 * Gives the generated R.id values of the app's views fixed names, so code in other packages looks
 * views up through this class; each constant equals its R.id counterpart.
 */
package com.oblania.res;

import com.oblania.app.R;

/** The ids of the views that the code looks up. */
public final class Ids {
    public static final int btn_close = R.id.btn_close;
    public static final int btn_back = R.id.btn_back;
    public static final int btn_manual = R.id.btn_manual;
    public static final int btn_update = R.id.btn_update;
    public static final int title_text = R.id.title_text;
    public static final int web_view = R.id.web_view;
    public static final int migrate_status = R.id.migrate_status;
    public static final int migrate_progress = R.id.migrate_progress;
}
