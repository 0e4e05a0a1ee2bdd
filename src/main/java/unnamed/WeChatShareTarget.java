package unnamed;

import com.opera.android.OpThemedToast;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.utilities.DeviceInfoUtils;
import com.tencent.mtt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeChatShareTarget extends TextShareTarget {
    public WeChatShareTarget(Context ctx, ResolveInfo rInfo, int priority){
        super(ctx,rInfo,priority);
    }
    @Override
    protected void startActivity(Bundle bundle) {
        DeviceInfoUtils.NetworkStatus networkStatus = DeviceInfoUtils.getNetworkStatus(context);
        // With no network a toast is shown and nothing is dispatched.
        if(networkStatus == DeviceInfoUtils.NetworkStatus.DISCONNECTED){
            OpThemedToast.makeText(context, R.string.drarino_sync_network_not_available, Toast.LENGTH_SHORT).show();
            return;
        }

        final String text = bundle.getString("text");
        final String url = bundle.getString("linkUrl");
        bundle.putString("activity", activityName);

        // The URL only gates dispatch and is not put into the bundle; with an empty link, a URL
        // found inside the text still allows sharing.
        String filePath = TextUtils.isEmpty(url) ? extractUrl(text): url;

        if (!TextUtils.isEmpty(filePath))
            UrlDispatcher2.getInstance().openUrlWithArgs("action://sharer", bundle);
    }

    private String extractUrl(String text) {
        // Finds the first http or https URL with a 2-4 letter top-level domain, optional port and
        // path; no match returns "", which blocks dispatch.
        final Pattern p = Pattern.compile("https?:\\/\\/[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&amp;*+?:_/=<>]*)?");
        Matcher m = p.matcher(text);
        return m.find() ? m.group() : "";
    }

    @Override
    public Drawable getIcon(){
        if("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName)) {
            return context.getResources().getDrawable(R.drawable.wechat_timeline);
        } else if("com.tencent.mm.ui.tools.ShareImgUI".equals(activityName))
            return context.getResources().getDrawable(R.drawable.wechat_friend);

        return super.getIcon();
    }

    @Override
    protected String getTypeName(){
        if("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName))
            return "weicircle";
        if("com.tencent.mm.ui.tools.ShareImgUI".equals(activityName))
            return "weichat";

        return super.getTypeName();
    }
}
