/*
 * Replaces the icon of a share target with a bundled email or MMS drawable when ShareUtils classes
 * the resolved activity that way, and otherwise keeps the superclass icon.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.tencent.mtt.R;

public class ResolveInfoItem extends ShortUrlShareTarget {

  public ResolveInfoItem(Context context, ResolveInfo info, int weight) {
    super(context, info, weight);
  }

  @Override
  public Drawable getIcon() {
    ResolveInfo info = getResolveInfo();
    // Only the activity class name is tested, so the package that owns the activity plays no part
    // in the choice.
    String name = info.activityInfo.name;
    if (ShareUtils.isEmailActivity(name)) {
      return context.getResources().getDrawable(R.drawable.email);
    } else if (ShareUtils.isMmsActivity(name)) {
      return context.getResources().getDrawable(R.drawable.mms);
    }
    return super.getIcon();
  }
}
