/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves.
 * It is a plain Activity: the app's screens use nothing of the compat layer beyond that.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity, where the real class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
