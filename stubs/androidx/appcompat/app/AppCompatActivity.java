package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves. The app
 * uses nothing of it beyond the framework's Activity.
 */
public class AppCompatActivity extends Activity {
}
