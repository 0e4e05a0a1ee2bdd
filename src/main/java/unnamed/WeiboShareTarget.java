/*
 * Share target that uses its own icon and the "weibo" type name when resolved to one composer
 * activity, otherwise the parent's icon and "other".
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.tencent.mtt.R;

public class WeiboShareTarget extends TextShareTarget {
    public WeiboShareTarget(Context ctx, ResolveInfo rInfo, int priority){
        super(ctx,rInfo,priority);
    }

    @Override
    public Drawable getIcon(){
        if("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName)) {
            return context.getResources().getDrawable(R.drawable.weibo);
        }
        return super.getIcon();
    }
    @Override
    protected String getTypeName(){
        // The type name goes into the ShareTypeEvent posted by the parent.
        if("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName))
            return "weibo";

        return super.getTypeName();
    }
}
