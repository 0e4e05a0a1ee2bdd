/*
 * Share target that sends the bundle's text followed directly by its link as plain text, without
 * shortening, and posts a ShareTypeEvent named by getTypeName.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.opera.android.EventDispatcher;

public class TextShareTarget extends ShortUrlShareTarget {

    protected String activityName;
    protected String packageName;

    public TextShareTarget(Context ctx, ResolveInfo rInfo, int priority){
        super(ctx, rInfo, priority);
        // Kept so subclasses can choose icons and type names by the resolved activity.
        activityName = getResolveInfo().activityInfo.name;
        packageName = getResolveInfo().activityInfo.packageName;
    }

    @Override
    protected void startActivity(Bundle bundle) {
        try{
            Intent sendIntent = createIntent(bundle);
            String content = bundle.getString("text") + bundle.getString("linkUrl");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(sendIntent);

        } catch (Exception e){
        }
    }

    @Override
    protected void postOtherEvent(){
        EventDispatcher.post(new ShareTypeEvent(getTypeName()));
    }

    @Override
    public boolean isFavorite(){
        return true;
    }

    protected String getTypeName(){
        return "other";
    }
}
