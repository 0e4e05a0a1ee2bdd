/*
 * Screen where the user enters an invite code. onViewCreated binds the views, turns the click-here
 * part of a hint into a link that fills in the built-in code, and wires the submit and
 * go-to-wallet buttons. Submit sends a non-empty code through InviteManager. On success the
 * callback swaps the entry view for the success view, shows the award amount and posts a
 * LoginStateEvent; any other result shows that result's description as a toast.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeEditText;
import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

public class InviteCodeFragment extends ActionBarFragment{

    /**
     * The code that is put into the input when the user taps the link in the hint.
     */
    private final String inviteCode = "D8J1MU";
    private View successView;
    private NightModeEditText inviteCodeInput;
    private NightModeTextView getCodeView;
    private NightModeTextView awardView;
    private View writeCodeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.invite_code_view, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("输入邀请码");
        setSubtitle("");
        writeCodeView = view.findViewById(R.id.write_invite_code);
        successView = view.findViewById(R.id.success);
        inviteCodeInput = (NightModeEditText) view.findViewById(R.id.invite_code);
        getCodeView = (NightModeTextView) view.findViewById(R.id.get_invite_code);
        awardView = (NightModeTextView) view.findViewById(R.id.invite_award);
        // The click text is passed as a format argument to the hint string, and its position is
        // then found so that only that part is styled. The hint resource must contain the
        // argument, otherwise indexOf returns -1 and setSpan rejects the range.
        String click = getResources().getString(R.string.invite_code_click_here);
        String string = getResources().getString(R.string.invite_code_get_code, click);
        int index = string.indexOf(click);
        int end = index + click.length();
        SpannableString spannableString = new SpannableString(string);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(getResources().getColor(
                        android.R.color.transparent));
                inviteCodeInput.setText(inviteCode);
            }
        };
        // EXCLUSIVE_INCLUSIVE lets text inserted right after the span join it, but not text
        // inserted before it.
        spannableString.setSpan(clickableSpan, index, end,
                SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(
                R.color.invite_code_click_here_color)), index, end,
                SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the link would not react.
        getCodeView.setMovementMethod(LinkMovementMethod.getInstance());
        getCodeView.setText(spannableString);

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field shows a toast instead of sending; any non-empty text, spaces
                // included, is submitted as it stands.
                if(!TextUtils.isEmpty(inviteCodeInput.getText().toString())){
                    submitInviteCode();
                }else{
                    showToast("请填写邀请码");
                }
            }
        });

        view.findViewById(R.id.goto_wallet).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes this screen first, then posts an event that adds a new WalletFragment.
                getFragmentManager().popBackStack();
                final WalletFragment walletFragment = new WalletFragment();
                walletFragment.postAddEvent();
            }
        });
    }

    private void submitInviteCode(){
        InviteManager.getInstance().sendInviteCode(inviteCodeInput.getText().toString(), new InviteManager.InviteCallback() {

            @Override
            public void onResult(InviteCodeResults.InviteResult inviteResult, float ammount) {
                // Runs before the result is checked, so the loading dialog goes away on every
                // outcome.
                dismissLoadingDialog();
                if(inviteResult == InviteCodeResults.InviteResult.Success){
                    setTitle("邀请码填写成功");
                    successView.setVisibility(View.VISIBLE);
                    writeCodeView.setVisibility(View.GONE);
                    awardView.setText(getResources().getString(R.string.invite_code_get_success, String.valueOf(ammount)));
                    EventDispatcher.post(new LoginStateEvent(true));
                }else if(inviteResult == InviteCodeResults.InviteResult.Hasmaster){
                    showToast(inviteResult.getDesc());
                }else if(inviteResult == InviteCodeResults.InviteResult.Invitecodeinexistence){
                    showToast(inviteResult.getDesc());
                }else {
                    showToast(inviteResult.getDesc());
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
