package unnamed;

import android.app.Activity;

/**
 * Told when the main activity resumes and pauses.
 */
public interface ActivityLifecycleListener {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
