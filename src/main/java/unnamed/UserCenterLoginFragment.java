/*
 * Runs a phone-number login screen that has two pages in one layout: a first page for entering a
 * number or choosing WeChat or visitor sign-in, and a verify-code page reached once a code has
 * been sent. setState switches which views are visible for each LoginStep and starts or stops the
 * resend countdown. Each request goes through UserCenterManager with a callback that dismisses the
 * loading dialog, clears the requesting flag and sends the result code to a success path, a dialog
 * or a toast. A four-digit code typed on the second page triggers verifyCode, which logs in when
 * the fragment started at LOGIN and binds the phone otherwise. onLoginSuccess then posts follow-up
 * events that depend on the EntrySource.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.motivationusercenter.ui.EditTextView;
import com.opera.android.nightmode.NightModeEditText;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.Timer;
import java.util.TimerTask;

public class UserCenterLoginFragment extends UserCenterBaseFragment {
    private View closeButton;
    private View backButton;
    private TextView titleView;
    private NightModeEditText phoneNumEdit;
    private View clearButton;
    private NightModeLinearLayout verifyCodeLayout;
    private TextView sentPhoneView;
    private EditTextView verifyCodeEdit;
    private View wechatLoginButton;
    private View visitorLoginButton;
    private View loginMainView;
    private View mainViewTitle;
    private View protocolSelect;
    private View protocolLink;
    private NightModeTextView resendView;

    /**
     * Step currently shown; onBackButtonPressed reads it to tell the verify-code page apart from
     * the first page.
     */
    private LoginStep currentStep;
    /**
     * Step the fragment returns to from the verify-code page; LOGIN selects loginByPhone in
     * verifyCode and clears the back stack in postAddEvent, while any other value selects
     * bindPhone.
     */
    private final LoginStep initialStep;
    /**
     * Decides what onLoginSuccess posts, and whether leaving the first page also posts a
     * start-page event.
     */
    private EntrySource origin;
    /**
     * Re-entry guard for requestVerifyCode, loginWithWechat and loginAsVisitor, so repeated taps
     * don't start parallel requests; verifyCode does not check it.
     */
    private boolean requesting;

    /**
     * Both the task and its Timer are replaced on every startCountdown, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private TimerTask countdownTask;
    private Timer countdownTimer;
    /**
     * Timer ticks run on the Timer's own thread and post here, so views are touched only on the
     * main thread; it also carries the delayed WeChat reset, and onDetach clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Page states applied by setState; BIND_PHONE reuses the first page with the alternative
     * sign-in buttons hidden.
     */
    public enum LoginStep {
        LOGIN,
        BIND_PHONE,
        VERIFY_CODE
    }

    /**
     * Where the screen was opened from; see onLoginSuccess and onBackButtonPressed.
     */
    public enum EntrySource {
        MINE_PAGE,
        CAN_RETURN_HOME_PAGE,
        RED_PACKET,
        OTHER
    }

    /**
     * With an explicit step the origin falls back to OTHER, so a successful login posts
     * LoginFinishedEvent.
     */
    public UserCenterLoginFragment(LoginStep initStep) {
        initialStep = initStep;
        origin = EntrySource.OTHER;
    }

    /**
     * The entry-source form always starts at LOGIN, so postAddEvent also clears the back stack for
     * it.
     */
    public UserCenterLoginFragment(EntrySource source) {
        initialStep = LoginStep.LOGIN;
        origin = source;
    }

    @Override
    public void postAddEvent() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry on the
        // current activity's back stack, so the login screen is not stacked over earlier
        // fragments; this happens before the base call.
        if (initialStep == LoginStep.LOGIN) {
            SystemUtil.getCurrentActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        super.postAddEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_center_login_view, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        initTitleBar(rootView);
        initLoginMain(rootView);
        initVerifyCode(rootView);

        // Fields outlive the view, so the flag is cleared each time the view is built.
        requesting = false;
        // Must come after the three init calls, because setState dereferences the views they look
        // up.
        setState(initialStep);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the Timer and drops queued ticks and the pending WeChat reset, so nothing
        // touches the views after detach.
        stopCountdown();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Views not named in a case keep their earlier visibility: LOGIN does not restore the WeChat,
     * visitor or protocol views that BIND_PHONE sets, and VERIFY_CODE leaves mainViewTitle alone
     * because it sits inside the hidden loginMainView.
     */
    private void setState(LoginStep step) {
        currentStep = step;
        switch (step) {
            case LOGIN:
                ViewUtils.setVisibility(backButton, View.GONE);
                ViewUtils.setVisibility(titleView, View.GONE);
                ViewUtils.setVisibility(closeButton, View.VISIBLE);
                ViewUtils.setVisibility(mainViewTitle, View.VISIBLE);
                ViewUtils.setVisibility(loginMainView, View.VISIBLE);
                ViewUtils.setVisibility(verifyCodeLayout, View.GONE);
                break;
            case VERIFY_CODE:
                ViewUtils.setVisibility(backButton, View.VISIBLE);
                ViewUtils.setVisibility(titleView, View.GONE);
                ViewUtils.setVisibility(closeButton, View.GONE);
                ViewUtils.setVisibility(loginMainView, View.GONE);
                ViewUtils.setVisibility(verifyCodeLayout, View.VISIBLE);
                verifyCodeLayout.requestFocus();

                IMEController.showKeyboard(verifyCodeEdit);
                break;
            case BIND_PHONE:
                ViewUtils.setVisibility(backButton, View.VISIBLE);
                ViewUtils.setVisibility(titleView, View.VISIBLE);
                ViewUtils.setVisibility(closeButton, View.GONE);
                ViewUtils.setVisibility(mainViewTitle, View.INVISIBLE);
                ViewUtils.setVisibility(wechatLoginButton, View.GONE);
                ViewUtils.setVisibility(visitorLoginButton, View.GONE);
                ViewUtils.setVisibility(loginMainView, View.VISIBLE);
                ViewUtils.setVisibility(verifyCodeLayout, View.GONE);
                ViewUtils.setVisibility(protocolSelect, View.VISIBLE);
                ViewUtils.setVisibility(protocolLink, View.VISIBLE);
                break;
        }

        // Entering VERIFY_CODE, including again after a resend, restarts the countdown from 60,
        // and every other step stops it. The phone shown is read back from the phone field, which
        // is also the number verifyCode sends.
        if (step == LoginStep.VERIFY_CODE) {
            startCountdown(resendView, R.string.user_center_verify_code_timer);
            String phone = phoneNumEdit.getText().toString();
            sentPhoneView.setText(getString(R.string.user_center_verify_code, phone));
        } else {
            stopCountdown();
        }
    }

    private void initTitleBar(final View rootView) {
        View titleBar = rootView.findViewById(com.pw.R.id.action_bar);

        backButton = titleBar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The field is cleared first because the code watcher fires only at exactly four
                // characters, so leftover digits would mix with new input after the next send.
                // Setting empty text runs the watcher with length 0, which does nothing.
                verifyCodeEdit.setText("");
                onBackButtonPressed();
                IMEController.hideKeyboard(rootView);
            }
        });

        titleView = (TextView) titleBar.findViewById(com.pw.R.id.title);

        closeButton = titleBar.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Close and back both go through onBackButtonPressed, which decides by currentStep
                // and origin.
                onBackButtonPressed();
                IMEController.hideKeyboard(rootView);
            }
        });
    }

    private void initLoginMain(final View rootView) {
        loginMainView = rootView.findViewById(R.id.login_main_view);
        mainViewTitle = loginMainView.findViewById(R.id.main_view_title);

        phoneNumEdit = (NightModeEditText) loginMainView.findViewById(R.id.phone_num);
        phoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text, and at 11 characters the
                // keyboard is hidden; nothing is validated here, because requestVerifyCode checks
                // isValidPhone.
                String phone = phoneNumEdit.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ViewUtils.setVisibility(clearButton, View.INVISIBLE);
                } else {
                    ViewUtils.setVisibility(clearButton, View.VISIBLE);
                }
                if (phone.length() == 11) {
                    IMEController.hideKeyboard(rootView);
                }
            }
        });

        clearButton = loginMainView.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumEdit.setText("");
            }
        });

        loginMainView.findViewById(R.id.request_verify_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });

        wechatLoginButton = loginMainView.findViewById(R.id.wechat_login);
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithWechat();
            }
        });

        visitorLoginButton = loginMainView.findViewById(R.id.visitor_login);
        visitorLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAsVisitor();
            }
        });

        protocolSelect = loginMainView.findViewById(R.id.protocol_select);
        // The agreement starts selected; each sign-in path calls isProtocolChecked and stops with
        // a toast if the user has deselected it.
        protocolSelect.setSelected(true);
        protocolSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocolSelect.setSelected(!protocolSelect.isSelected());
            }
        });

        protocolLink = loginMainView.findViewById(R.id.protocol);
        protocolLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacy();
            }
        });
    }

    /**
     * An in-flight request is ignored silently before the agreement check, which may show a toast.
     */
    private void loginWithWechat() {
        if (requesting) {
            return;
        }
        if (!isProtocolChecked()) {
            return;
        }
        // requesting is cleared by whichever comes first: onWechatReady, onResult or the delayed
        // reset posted below, so a WeChat attempt blocks new taps for about a second at most.
        requesting = true;
        UserCenterManager.getInstance().loginByWechat(new UserCenterManager.WechatCallback() {
            @Override public void onWechatReady() {
                requesting = false;
                // The loading dialog appears only once WeChat reports ready, unlike the other
                // flows, which show it before the call.
                showLoadingDialog();
            }

            @Override 
            public void onResult(UserCenterTypes.ResultCode code) {
                requesting = false;
                dismissLoadingDialog();
                if (code == UserCenterTypes.ResultCode.Success || code == UserCenterTypes.ResultCode.SuccessNewUser) {
                    UserCenterManager.getInstance().saveInviteCode(UserCenterTypes.LoginType.Weixin.toString());
                    onLoginSuccess(code == UserCenterTypes.ResultCode.SuccessNewUser);
                } else {
                    showToast(getString(R.string.user_center_bind_wechat_failed));
                }
            }
        });
        // Allow another attempt after one second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requesting = false;
            }
        }, 1000);
    }

    private void loginAsVisitor() {
        if (requesting) {
            return;
        }
        if (!isProtocolChecked()) {
            return;
        }
        requesting = true;
        showLoadingDialog();
        UserCenterManager.getInstance().loginAnonymously(new UserCenterManager.LoginCallback() {
            public void onResult(UserCenterTypes.ResultCode code) {
                dismissLoadingDialog();
                requesting = false;
                // Success and SuccessNewUser both count as logged in; the boolean tells
                // onLoginSuccess whether to show the new-register dialog and skip the check-in.
                if (code == UserCenterTypes.ResultCode.Success || code == UserCenterTypes.ResultCode.SuccessNewUser) {
                    onLoginSuccess(code == UserCenterTypes.ResultCode.SuccessNewUser);
                } else {
                    handleLoginError(code);
                }
            }
        });
    }

    private void openPrivacy() {
        EventDispatcher.post(new PrivacyOpenEvent(ContentPages.ContentPage.Privacy));
    }

    private boolean isProtocolChecked() {
        boolean checked = protocolSelect.isSelected();
        if (!checked) {
            showToastById(R.string.usercenter_privacy_not_selected);
        }
        return checked;
    }

    @Override
    public void onBackButtonPressed() {
        // From the verify-code page, back returns to the starting step without leaving the
        // fragment, and setState then stops the countdown for LOGIN or BIND_PHONE. From any other
        // step it leaves through the base class, first posting a start-page event when origin is
        // CAN_RETURN_HOME_PAGE.
        if (currentStep == LoginStep.VERIFY_CODE) {
            setState(initialStep);
        } else {
            if (origin == EntrySource.CAN_RETURN_HOME_PAGE) {
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.START_PAGE));
            }
            super.onBackButtonPressed();
        }
    }

    /**
     * Also bound to the resend label when the countdown ends, so a resend repeats the same phone
     * and agreement checks and, on Success, re-enters VERIFY_CODE, which restarts the countdown.
     */
    private void requestVerifyCode() {
        if (requesting) {
            return;
        }
        // The phone is checked before the agreement, so a bad number shows its own toast first.
        String inputPhone = phoneNumEdit.getText().toString();
        if (!UserCenterManager.isValidPhone(inputPhone)) {
            showToastById(R.string.user_center_verify_phone_error);
            return;
        }
        if (!isProtocolChecked()) {
            return;
        }
        requesting = true;
        showLoadingDialog();
        UserCenterManager.getInstance().sendVerifyCode(inputPhone, new UserCenterManager.ActionCallback() {
            @Override
            public void onResult(UserCenterTypes.ResultCode code) {
                dismissLoadingDialog();
                requesting = false;
                if (code == UserCenterTypes.ResultCode.Success) {
                    setState(LoginStep.VERIFY_CODE);
                } else if (code == UserCenterTypes.ResultCode.PhoneBindedByOthers) {
                    TipDialog dialog = new TipDialog(getActivity());
                    dialog.showWithTexts(null, code.getDesc(), null,
                        getString(R.string.user_center_reinput), getString(R.string.user_center_back));
                } else if (code == UserCenterTypes.ResultCode.SixtyCantSendAgain) {
                    new ConvertToast(getActivity(), getString(R.string.user_center_sixty_resent_limit)).show();
                } else {
                    handleLoginError(code);
                }
            }
        });
    }


    private void initVerifyCode(final View rootView) {
        verifyCodeLayout = (NightModeLinearLayout) rootView.findViewById(R.id.check_verify_code);

        sentPhoneView = (TextView) verifyCodeLayout.findViewById(R.id.sent_phone_num);

        verifyCodeEdit = (EditTextView) verifyCodeLayout.findViewById(R.id.verify_code);
        watchCodeInput(verifyCodeEdit);

        resendView = (NightModeTextView) verifyCodeLayout.findViewById(R.id.resend);
    }

    private void watchCodeInput(final EditText editText) {
        // The field is cleared before the listener is attached, so this reset never reaches the
        // watcher.
        editText.setText("");

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Fires only at exactly four characters, so pasting a longer string skips
                // verification; the keyboard is hidden before the request starts.
                if (text != null && text.length() == 4) {
                    IMEController.hideKeyboard(editText);
                    verifyCode(text);
                }
            }
        });
    }

    /**
     * The remaining seconds live in the view's tag, starting at 60. Each tick shows the current
     * value and then decrements it, so the label reads 60, 59 … 1, and the 61st tick (count 0)
     * replaces the text with the resend prompt and makes the label clickable, about 60 seconds in
     * all.
     */
    private void startCountdown(final TextView textView, final int resId) {
        textView.setTag(60);
        // The listener is removed so the label cannot trigger a resend while counting.
        textView.setOnClickListener(null);
        textView.setText("");

        // Any earlier task and Timer are cancelled before new ones are made, so two countdowns
        // never decrement the same tag.
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        countdownTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Integer count = (Integer) textView.getTag();
                        String content = getString(resId, count.toString());
                        textView.setText(content);
                        textView.setTextColor(getResources().getColor(R.color.news_channel_item_stroke_color));

                        if (count <= 0) {
                            // stopCountdown cancels the Timer, but this tick is already running on
                            // the main thread, so it still finishes.
                            stopCountdown();
                            textView.setText(R.string.user_center_verify_code_resend);
                            textView.setTextColor(getResources().getColor(R.color.user_center_verifycode_resend));
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestVerifyCode();
                                }
                            });
                            return;
                        }

                        textView.setTag(count-1);
                    }
                });
            }
        };
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // A delay of 0 shows the first value at once, then one tick every 1000 ms.
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    private void stopCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    private void verifyCode(String code) {
        // Checked again here: exactly four digits, then the phone field is re-read and
        // re-validated, since that number is sent with the code.
        if (TextUtils.isEmpty(code) || code.length() != 4 || !TextUtils.isDigitsOnly(code)) {
            showToastById(R.string.user_center_verify_code_error);
            return;
        }
        String phone = phoneNumEdit.getText().toString();
        if (!UserCenterManager.isValidPhone(phone)) {
            showToastById(R.string.user_center_verify_phone_error);
            return;
        }
        showLoadingDialog();
        // initialStep, not currentStep, picks the call, because currentStep is VERIFY_CODE by now
        // in either flow.
        if (initialStep == LoginStep.LOGIN) {
            UserCenterManager.getInstance().loginByPhone(phone, code, new UserCenterManager.LoginCallback() {
                @Override
                public void onResult(UserCenterTypes.ResultCode code) {
                    dismissLoadingDialog();
                    if (code == UserCenterTypes.ResultCode.Success || code == UserCenterTypes.ResultCode.SuccessNewUser) {
                        onLoginSuccess(code == UserCenterTypes.ResultCode.SuccessNewUser);
                    } else if (code == UserCenterTypes.ResultCode.PhoneBindedByOthers) {
                        TipDialog dialog = new TipDialog(getActivity());
                        dialog.showWithTexts(null, code.getDesc(), null,
                            getString(R.string.user_center_reinput), getString(R.string.user_center_back));
                    } else {
                        handleLoginError(code);
                    }
                }
            });
        } else {
            // A successful bind shows a toast and calls popBackStack2 without onLoginSuccess, so
            // no origin-based event is posted. HasbeenLoginByOthers and UserNotLogin open the
            // token-disabled dialog, the latter with the overdue message.
            UserCenterManager.getInstance().bindPhone(phone, code, new UserCenterManager.ActionCallback() {
                @Override public void onResult(UserCenterTypes.ResultCode code) {
                    dismissLoadingDialog();
                    if (code == UserCenterTypes.ResultCode.Success) {
                        new ConvertToast(getActivity(), getString(R.string.user_center_bind_phone_success)).show();
                        popBackStack2();
                    } else if (code == UserCenterTypes.ResultCode.PhoneBindedByOthers) {
                        TipDialog dialog = new TipDialog(getActivity());
                        dialog.showWithTexts(null, code.getDesc(), null,
                            getString(R.string.user_center_reinput), getString(R.string.user_center_back));
                    } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        showTokenDisabledDialog(0);
                    } else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    } else {
                        handleLoginError(code);
                    }
                }
            });
        }
    }

    private void handleLoginError(UserCenterTypes.ResultCode code) {
        // Failures not handled elsewhere show the result code's own description as a toast.
        showToast(code.getDesc());
    }

    /**
     * Order: refresh the config, call popBackStack2, show the new-register dialog if needed, then
     * post by origin. CAN_RETURN_HOME_PAGE and OTHER both fall to the default and post
     * LoginFinishedEvent, and RED_PACKET posts no event.
     */
    private void onLoginSuccess(boolean newUser) {
        TimeBoxManager.getInstance().refreshConfig();
        popBackStack2();
        if (newUser) {
            showNewRegisterDialog();
        }
        switch (origin) {
            case MINE_PAGE:
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.USERCENTER_PAGE));
                break;
            case RED_PACKET:
                // 新用户签到不提示
                if (!newUser) {
                    claimCheckin();
                }
                break;
            default:
                EventDispatcher.post(new LoginFinishedEvent());
                break;
        }
    }

    /**
     * Called after popBackStack2, so the reward dialog uses the current activity rather than this
     * fragment's. Result codes not listed below are ignored.
     */
    private void claimCheckin() {
        TimeBoxManager.getInstance().performCheckin(new TimeBoxManager.CheckinCallback() {
            @Override
            public void onCheckinResult(UserCenterTypes.ResultCode resultCode, int amount) {
                // A Success with an amount of 0 shows no reward dialog.
                if (resultCode == UserCenterTypes.ResultCode.Success) {
                    if (resultCode == UserCenterTypes.ResultCode.Success && amount > 0) {
                        new NewUserRewardDialog(SystemUtil.getCurrentActivity()).setRewardAmount(amount).show();
                    }
                } else if (resultCode == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                    showTokenDisabledDialog(0);
                } else if (resultCode == UserCenterTypes.ResultCode.UserNotLogin) {
                    showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                } else if (resultCode == UserCenterTypes.ResultCode.HasCheckin) {
                    showToastById(R.string.user_center_checkined);
                }
            }
        });
    }
}
