/*
 * Shared base for the user-center pages. On attach it registers the fragment for hardware button
 * presses and forces portrait, and on detach it undoes both. Subclasses reuse its helpers: a
 * single tracked loading dialog, a reusable session-expired dialog that logs out and opens the
 * login page, a new-registration reward dialog and short toasts. Pages are shown by posting an
 * AddContainerRequest through EventDispatcher, and the back button pops the fragment back stack
 * and clears any loading dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public abstract class UserCenterBaseFragment extends BaseFragment implements ButtonPressHost.ButtonPressListener {
    /**
     * Created on first use and then reused, so repeated session errors from several callbacks go
     * to one dialog instead of stacking new ones.
     */
    private TipDialog tokenDialog = null;

    /**
     * Pops synchronously, so the page is off the stack before the caller's next statement runs,
     * for example before a follow-up page is posted.
     */
    protected void popBackStack2() {
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
        // The activity's own setting is saved before forcing portrait (1 is the Android portrait
        // constant) so onDetach can put it back.
        savedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(1);
    }

    @Override
    public void onDetach() {
        // Restored before super.onDetach while getActivity still refers to the host; the button
        // receiver registered in onAttach is removed here as well.
        getActivity().setRequestedOrientation(savedOrientation);
        ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
        super.onDetach();
    }

    @Override
    public void onMenuButtonPressed() {

    }

    @Override
    public void onBackButtonPressed() {
        // The loading dialog is dismissed as well, so a spinner opened by this page does not stay
        // on screen after the page is popped.
        popBackStack2();
        dismissLoadingDialog();
    }

    /**
     * At most one loading dialog is tracked; both show methods replace it and dismissLoadingDialog
     * clears it.
     */
    private LoadingDialog loadingDialog;

    protected void showLoadingDialog() {
         // Any earlier dialog is dismissed first, because overwriting the field would lose the
         // only reference to a still-visible dialog. getView must be non-null, so call this only
         // once the view exists.
         dismissLoadingDialog();
         loadingDialog = new LoadingDialog(getView().getContext(), false);
         loadingDialog.setOwnerActivity(SystemUtil.getMainActivity());
         loadingDialog.show();
    }

    /**
     * Same steps as showLoadingDialog except that true instead of false is passed to
     * LoadingDialog.
     */
    protected void showCancelableLoadingDialog() {
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(getView().getContext(), true);
        loadingDialog.setOwnerActivity(SystemUtil.getMainActivity());
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog= null;
        }
    }

    /**
     * resId 0 selects the default content string, and any other id is used as the body. If the
     * dialog is already showing, the call returns without changing it.
     */
    protected void showTokenDisabledDialog(int resId) {
        if(tokenDialog == null) {
            tokenDialog = new TipDialog(SystemUtil.getMainActivity());
        } else if(tokenDialog.isShowing()) {
            return;
        }
        // Confirm and cancel do the same thing: log out and post a login page. Either button
        // therefore ends the expired session.
        tokenDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterManager.getInstance().logout();
                UserCenterLoginFragment fragment = new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE);
                fragment.postAddEvent();
            }
        });
        tokenDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterManager.getInstance().logout();
                UserCenterLoginFragment fragment = new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE);
                fragment.postAddEvent();
            }
        });
        String content;
        if (resId == 0) {
            content = SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_content);
        } else {
            content = SystemUtil.getAppContext().getString(resId);
        }
        String confirmText = SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_btn);
        String cancelText = SystemUtil.getAppContext().getString(R.string.user_center_cancel);
        tokenDialog.showWithTexts(null, content, null, confirmText, cancelText);
    }
    private int savedOrientation;
    /**
     * Holds the new-registration dialog so that a second call while it is visible does nothing.
     */
    private Dialog dialog;

    //post add fragment event
    public void  postAddEvent() {
        EventDispatcher.post(new AddContainerRequest(this, AddContainerRequest.EventType.Add));
    }


    protected void showNewRegisterDialog() {
       if(dialog != null && dialog.isShowing()) {
           return;
       }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.new_resiter_dialog, null);
        dialog = new Dialog(getActivity(), R.style.custom_dialog);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);//设置布局大小
        TextView resiteAward = (TextView) view.findViewById(R.id.resite_award);
        // Each amount from UserCenterManager goes through HttpUtils.formatRatio with 10000 before
        // being put into the format strings.
        resiteAward.setText(getResources().getString(R.string.new_resiter_award, HttpUtils.formatRatio(UserCenterManager.getInstance().getBalance(), 10000)));

        TextView tip = (TextView) view.findViewById(R.id.tip);
        tip.setText(getResources().getString(R.string.new_resiter_success_tip,
                HttpUtils.formatRatio(UserCenterManager.getInstance().getBalance(), 10000),
                HttpUtils.formatRatio(UserCenterManager.getInstance().getWithdrawable(), 10000),
                HttpUtils.formatRatio(UserCenterManager.getInstance().getExchangeable(), 10000)));

        view.findViewById(R.id.write_invite_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the invite-code page is posted so the full-screen dialog does
                // not cover it.
                dialog.dismiss();
                InviteCodeFragment fragment = new InviteCodeFragment();
                fragment.postAddEvent();
            }
        });

        view.findViewById(R.id.red_packet_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The red packet view only closes the dialog.
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    protected static void showToast(String message) {
        OpThemedToast.makeText(SystemUtil.getAppContext(),  message, Toast.LENGTH_SHORT).show();
    }

    protected static void showToastById(int id) {
        OpThemedToast.makeText(SystemUtil.getAppContext(),  id, Toast.LENGTH_SHORT).show();
    }
}
