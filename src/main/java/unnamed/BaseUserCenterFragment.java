/*
 * Base for user-center screens. While attached, it locks the host activity to portrait and
 * receives its back and menu presses; detaching undoes both. It keeps at most one loading dialog
 * and one reused token-expiry dialog, and builds a registration-reward dialog whose buttons lead
 * to an ad, a withdraw screen or a confirm dialog, each reporting a stats event. Screens are
 * opened by posting a navigation event and closed by popping the back stack.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public abstract class BaseUserCenterFragment extends BaseFragment implements ButtonPressReceiver.ButtonPressListener {
    /**
     * The current loading dialog is replaced on each show call and set to null on dismissal, so
     * repeated dismiss calls do nothing.
     */
    private LoadingDialog progressDialog;
    /**
     * Created on first use and reused afterwards, so this fragment has at most one token-expiry
     * dialog.
     */
    private ConfirmDialog tokenDialog = null;

    /**
     * Holds the orientation the activity requested before portrait was forced, for restoring in
     * onDetach.
     */
    private int savedOrientation;
    public void postAddEvent() {
        EventDispatcher.post(new FragmentNavigation(this, FragmentNavigation.TransitionType.Add));
    }

    protected void closeFragment() {
        // Pops synchronously and needs the fragment to still be attached, because getActivity is
        // null once it is detached.
        getActivity().getFragmentManager().popBackStackImmediate();
    }

    private Dialog registerDialog;

    /**
     * The host must be an OperaMainActivity or the cast throws. The receiver registered here is
     * unregistered in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
        savedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while getActivity still returns the host.
        getActivity().setRequestedOrientation(savedOrientation);
        ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
        super.onDetach();
    }

    @Override
    public void onBackButtonPressed() {
        // Pops the fragment first and then closes any loading dialog, so back leaves no spinner on
        // screen.
        closeFragment();
        dismissLoadingDialog();
    }

    @Override
    public void onMenuButtonPressed() {

    }

    protected void showLoadingDialog() {
        // Dismissing first keeps only one loading dialog open; otherwise the old dialog's
        // reference would be overwritten and it would stay visible.
        dismissLoadingDialog();
        // getView must be non-null, so this works only once the view exists. The false flag here,
        // against true in the cancelable variant, is the only difference between the two show
        // methods.
        progressDialog = new LoadingDialog(getView().getContext(), false);
        progressDialog.setOwnerActivity(SystemUtil.getMainActivity());
        progressDialog.show();
    }

    protected void showCancelableLoadingDialog() {
        dismissLoadingDialog();
        progressDialog = new LoadingDialog(getView().getContext(), true);
        progressDialog.setOwnerActivity(SystemUtil.getMainActivity());
        progressDialog.show();
    }

    protected void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void showTokenDisabledDialog(int messageResId) {
        // If the dialog is already on screen, it is left untouched, so repeated token failures
        // neither stack nor rewrite it.
        if (tokenDialog == null) {
            tokenDialog = new ConfirmDialog(SystemUtil.getMainActivity());
        } else if (tokenDialog.isShowing()) {
            return;
        }
        // Both buttons log out and post the login screen, so either choice ends the session.
        tokenDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.getInstance().logout();
                new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE).postAddEvent();
            }
        });
        tokenDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.getInstance().logout();
                new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE).postAddEvent();
            }
        });
        // 0 selects the default "token disabled" message
        String content = messageResId == 0 ?
                SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_content) :
                SystemUtil.getAppContext().getString(messageResId);;
        String btn = SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_btn);
        String cancel = SystemUtil.getAppContext().getString(R.string.user_center_cancel);
        // The first and third arguments are null; the message and both button labels come from
        // string resources.
        tokenDialog.setContent(null, content, null, btn, cancel);
    }

    protected void showRegisterAwardDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View val = factory.inflate(R.layout.new_register_dialog, null);
        // A new Dialog is built on every call and stored in registerDialog, which the click
        // handlers below dismiss.
        registerDialog = new Dialog(getActivity(), R.style.transparent_dialog);
        registerDialog.setContentView(val);
        Window dialogWindow = registerDialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView tAward = (TextView)val.findViewById(R.id.register_award);
        // Shows the reward as a plain decimal string; a reward of 500, for example, shows as
        // "500".
        tAward.setText(String.valueOf(AccountManager.getInstance().getRegisterReward()));

        val.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
                AffirmCancelDialog affirmCancelDialog = new AffirmCancelDialog(SystemUtil.getMainActivity());
                affirmCancelDialog.setDialogKind(RewardTags.VideoSource.REGISTER).show();
                // Each event name joins the page position and the action position with an
                // underscore, so the close, get-coin, withdraw and show events differ only in
                // their action part.
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.NewerGetSucDialog.position()
                        + "_" + RewardTags.ActionTime.CloseTime.position()));
            }
        });
        val.findViewById(R.id.tv_get_award).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
                AdManager.getInstance().showAd(RewardTags.VideoSource.REGISTER, null, null);
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.NewerGetSucDialog.position()
                        + "_" + RewardTags.ActionTime.GetCoinTime.position()));
            }
        });
        val.findViewById(R.id.goto_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
                WithdrawFragment f = new WithdrawFragment();
                f.postAddEvent();
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.NewerGetSucDialog.position()
                        + "_" + RewardTags.ActionTime.WithdrawTime.position()));
            }
        });
        // Tapping this view only dismisses the dialog and reports nothing.
        val.findViewById(R.id.red_packet_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
            }
        });
        final FrameLayout frameLayout = (FrameLayout)val.findViewById(R.id.ad_container);
        RewardManager.getInstance().loadAd(frameLayout, "usercenter_mainview_ad");
        // The ad starts loading into its container before show, and the show event is reported
        // after show is called.
        registerDialog.show();
        DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.NewerGetSucDialog.position()
                + "_" + RewardTags.ActionTime.ShowTime.position()));
    }

    /**
     * Static and tied to the application context, so these toasts do not need the fragment to be
     * attached.
     */
    protected static void showToast(String message) {
        ToastUtil.makeText(SystemUtil.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected static void showToastResId(int resId) {
        ToastUtil.makeText(SystemUtil.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
