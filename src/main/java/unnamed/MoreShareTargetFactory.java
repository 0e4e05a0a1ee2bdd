/*
 * Builds the fixed priority-10 more tile; every argument except the context is ignored.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;

public class MoreShareTargetFactory {
    public ShareTarget createTarget(Context context, ResolveInfo info) {
        return new MoreShareTarget(context, 10);
    }
}
