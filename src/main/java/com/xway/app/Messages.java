/*
 * Gives the app's generated string resource ids fixed names, so the framework code reaches its
 * progress, update and dialog texts through this class instead of R. Each constant is a resource
 * id, to be resolved with getString.
 */
package com.xway.app;

import com.oblania.app.R;

/** The texts that the framework's screens and notifications show. */
public final class Messages {
    public static final int downloading = R.string.downloading;
    public static final int download_finished = R.string.download_finished;
    public static final int download_progress = R.string.download_progress;
    public static final int migrate_progress = R.string.migrate_progress;
    public static final int fetching_active_data = R.string.fetching_active_data;
    public static final int tip_title = R.string.tip_title;
    public static final int ok = R.string.ok;
    public static final int check_update = R.string.check_update;
    public static final int checking_update = R.string.checking_update;
    public static final int error_title = R.string.error_title;
    public static final int update_failed = R.string.update_failed;
}
