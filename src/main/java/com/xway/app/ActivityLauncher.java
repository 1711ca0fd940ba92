package com.xway.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Starts an activity for a result and hands the result to a callback, through a headless
 * framework Fragment that the launch adds to the activity.
 */
public final class ActivityLauncher<I, O> {
    public interface Callback<O> {
        void onResult(O result);
    }

    private static final String TAG = "com.xway.app.ActivityLauncher";
    private final Activity activity;

    private ActivityLauncher(Activity activity) {
        this.activity = activity;
    }

    /** May be called while the activity is constructed: nothing is touched before launch. */
    public static ActivityLauncher<Intent, ActivityResult> register(Activity activity) {
        return new ActivityLauncher<>(activity);
    }

    @SuppressWarnings("unchecked")
    public void launch(I input, Callback<O> callback) {
        // Every launch gets a fragment of its own, so the fixed request code 1 cannot mix up two
        // results.
        ResultFragment fragment = new ResultFragment();
        fragment.callback = result -> callback.onResult((O) result);
        // commitNow attaches the fragment at once. startActivityForResult on a fragment that is
        // not yet attached throws.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.startActivityForResult((Intent) input, 1);
    }

    /**
     * Framework fragments are recreated through a public no-argument constructor. A recreated one
     * has no callback, hence the null check.
     */
    public static class ResultFragment extends Fragment {
        Callback<ActivityResult> callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The fragment removes itself before reporting, so it serves exactly one result. Only
            // resultCode is handed on.
            getFragmentManager().beginTransaction().remove(this).commit();
            if (callback != null) {
                callback.onResult(new ActivityResult(resultCode));
            }
        }
    }
}
