/*
 * A share target backed by an installed activity's ResolveInfo. Its label and icon come from the
 * package manager. launch builds a text/plain ACTION_SEND intent pinned to that exact package and
 * class, starts it, and then posts a ShareTypeEvent named other. Identity comes from package,
 * class name and priority, which list lookups such as contains and indexOf in the adapters rely
 * on.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.opera.android.EventDispatcher;

public class ResolveShareTarget implements ShareTarget {
    protected final Context context;
    protected final ResolveInfo resolveInfo;
    protected final int priority;

    public ResolveShareTarget(Context context, ResolveInfo info, int priority) {
        this.context = context;
        this.priority = priority;
        this.resolveInfo = info;
    }

    @Override
    public int hashCode() {
        ResolveInfo info = getResolveInfo();
        // Example: package a.b, class a.b.Send and priority 50 hash the string a.ba.b.Send50; the
        // same activity with another priority gives a different hash.
        return (info.activityInfo.packageName + info.activityInfo.name + String.valueOf(priority))
                .hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Objects of different runtime classes never compare equal, even when built from the same
        // ResolveInfo; within one class, equality means equal hash codes.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }

        return hashCode() == obj.hashCode();
    }

    @Override
    public Drawable getIcon() {
        return resolveInfo.loadIcon(context.getPackageManager());
    }

    @Override
    public CharSequence getLabel() {
        return resolveInfo.loadLabel(context.getPackageManager());
    }

    @Override
    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    protected void postOtherEvent() {
        ShareTypeEvent otherEvent = new ShareTypeEvent("other");
        EventDispatcher.post(otherEvent);
    }

    @Override
    public void launch(Bundle args) {
        // The event is posted whether or not the activity started, because startActivity swallows
        // its failures.
        startActivity(args);

        postOtherEvent();
    }

    protected void startActivity(Bundle args) {
        // Any exception from building or starting the intent, such as ActivityNotFoundException,
        // is dropped so that the share grid keeps running.
        try {
            Intent intent = createIntent(args);
            context.startActivity(intent);
        } catch (Exception e) {
            // The target activity could not be started
        }
    }

    protected Intent createIntent(Bundle args) {
        ResolveInfo info = getResolveInfo();
        Intent intent = ShareUtils.createShareIntent(args);

        // The explicit class sends the intent only to the activity this target was resolved from,
        // instead of opening a chooser.
        intent.setClassName(info.activityInfo.packageName,
                info.activityInfo.name);

        return intent;
    }

    @Override
    public boolean isFavorite() {
        return false;
    }

    @Override
    public boolean isRecordable() {
        return true;
    }
}
