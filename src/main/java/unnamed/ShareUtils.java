/*
 * Builds the text/plain ACTION_SEND intent that both the target query and launch use. It also
 * holds two lazily filled sets of known SMS and email compose activity class names, which classify
 * targets and seed default recents.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ShareUtils {
    private static HashSet<String> mmsActivities;
    private static HashSet<String> emailActivities;

    public static Intent createShareIntent(Bundle args) {
        // The title goes into both EXTRA_TITLE and EXTRA_SUBJECT, so receivers reading either one
        // get it; linkUrl is not placed in the intent.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_TITLE,
                args.getString("title"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                args.getString("title"));
        intent.putExtra(Intent.EXTRA_TEXT,
                args.getString("text"));
        intent.setType("text/plain");

        return intent;
    }

    /**
     * Returns a new set merging both lists, so callers can change it without touching the cached
     * sets; HashSet iteration gives no fixed order.
     */
    public static Set<String> getAllComposeActivities() {
        Set<String> set = new HashSet<String>();

        if (mmsActivities == null) {
            loadMmsActivities();
        }

        for (String mmsActivity : mmsActivities) {
            set.add(mmsActivity);
        }

        if (emailActivities == null) {
            loadEmailActivities();
        }

        for (String emailActivity : emailActivities) {
            set.add(emailActivity);
        }

        return set;
    }

    public static boolean isComposeActivity(String activityName) {
        if (isMmsActivity(activityName)) {
            return true;
        }

        if (isEmailActivity(activityName)) {
            return true;
        }

        return false;
    }

    public static boolean isMmsActivity(String activityName) {
        // Each lookup loads its set on first use.
        if (mmsActivities == null) {
            loadMmsActivities();
        }

        if (mmsActivities.contains(activityName)) {
            return true;
        }

        return false;
    }

    public static boolean isEmailActivity(String activityName) {
        if (emailActivities == null) {
            loadEmailActivities();
        }

        if (emailActivities.contains(activityName)) {
            return true;
        }

        return false;
    }

    /**
     * Each call builds a new set of the same four fixed names and assigns it, so repeated loads
     * give the same contents.
     */
    private static synchronized void loadMmsActivities() {
        mmsActivities = new HashSet<String>();
        mmsActivities.add("com.android.mms.ui.ComposeMessageActivity");
        mmsActivities.add("com.android.mms.ui.ConversationComposer");
        mmsActivities.add("com.htc.sense.mms.ui.ComposeMessageActivity");
        mmsActivities.add("com.android.mms.ui.ComposeMessageRouterActivity");
    }

    private static synchronized void loadEmailActivities() {
        emailActivities = new HashSet<String>();
        emailActivities.add("com.android.email.activity.MessageCompose");
        emailActivities.add("com.htc.android.mail.ComposeActivity");
        emailActivities.add("com.android.email.activity.ComposeActivityEmail");
        emailActivities.add("com.kingsoft.mail.compose.ComposeActivity");
    }
}
