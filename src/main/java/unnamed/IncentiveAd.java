/*
 * Base for rewarded video ads. create returns the shared instance for a known provider name, or
 * else a new base object whose prepare and loadAd do nothing. showLoading and hideLoading manage a
 * full-screen dialog with an animated image, which subclasses show around an ad request.
 * Subclasses keep the listener, slot id and source name that prepare receives.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class IncentiveAd {
    /**
     * Non-null only while the dialog is showing.
     */
    private Dialog loadingDialog;
    /**
     * Kept after hideLoading, since hideLoading reads it to stop the animation.
     */
    private View loadingView;
    protected String sourceName;
    protected String slotId;
    protected RewardTags.VideoSource listener;

    /**
     * The name must not be null, because a string switch on null throws NullPointerException.
     */
    public static IncentiveAd create(String name){
        switch (name){
            case "toutiao":
                return RewardVideoAds.getInstance();
            case "kuaishou":
                return KuaishouIncentiveAd.getInstance();
            default:
        }
        return new IncentiveAd();
    }

    public void prepare(RewardTags.VideoSource listener, String placementId,
                        String pageType) {
        // No-op by default; subclasses keep the parameters themselves.
    }

    public void loadAd(String codeId, String tag, int count) {
        // No-op by default; subclasses load their own ads.
    }

    protected void showLoading() {
        LayoutInflater inflater = LayoutInflater.from(SystemUtil.getMainActivity());
        loadingView = inflater.inflate(R.layout.incentive_load, null);
        // The dialog is attached to the main activity and stretched to full screen below.
        loadingDialog = new Dialog(SystemUtil.getMainActivity(), R.style.custom_dialog);
        loadingDialog.setContentView(loadingView);
        loadingDialog.setCanceledOnTouchOutside(true);
        //点击其他位置不能取消dialog
        loadingDialog.setCancelable(false);
        loadingDialog.setOwnerActivity(SystemUtil.getMainActivity());
        Window window = loadingDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.show();
        // The loading image's drawable must be an AnimationDrawable; it is started only after the
        // dialog is shown.
        AnimationDrawable loadingAnim = (AnimationDrawable) ((ImageView) loadingView.findViewById(R.id.loading)).getDrawable();
        loadingAnim.start();
    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Reads loadingView, so showLoading must have run at least once before this call.
        AnimationDrawable loadingAnim = (AnimationDrawable) ((ImageView) loadingView.findViewById(R.id.loading)).getDrawable();
        loadingAnim.stop();
    }
}
