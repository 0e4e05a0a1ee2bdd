/*
 * Entry activity that gates launching the main activity. onCreate first checks for a native
 * library and shows a fatal dialog if it is missing. Otherwise, if the stored agreement flag is
 * unset, it shows the agreement dialog; if not, it forwards the intent. Forwarding copies the
 * intent into a queue, starts OperaMainActivity with each queued intent, clears the queue and
 * finishes. onNewIntent follows the same agreement check. The agreement dialog's Agree button
 * stores the flag and then forwards the intent it was shown for.
 */
package com.opera.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

import java.util.LinkedList;
import java.util.List;

import unnamed.ContentPages;
import com.opera.android.OpThemedToast;

public class OperaStartActivity extends Activity
{

    /**
     * Holds copies of incoming intents. handleIntent adds one and drains the list immediately, so
     * it does not build up across calls.
     */
    private final List<Intent> mIntentList;
    private Dialog mEluaDialog;
    private boolean mStartFailed = false;
	public OperaStartActivity()
	{
		mIntentList = new LinkedList<Intent>();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opera_start);
        // Show a hint when libch.so cannot be found.
        boolean libcExist = SystemUtil.hasNativeLibrary(this, "libch.so");
        // A missing library shows only the failure dialog; neither the agreement dialog nor
        // forwarding happens.
        mStartFailed = !libcExist;
        if(mStartFailed) {
            showStartFailedDialog(getResources().getString(R.string.start_fails_install_broken_need_space));
        } else if (!SettingsManager.getInstance().getBoolean("eula_accepted")) {
			showEluaDialog(getIntent());
		} else {
			handleIntent(getIntent());
		}
		
	}
    private void showStartFailedDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(errorMsg);
        // The dialog cannot be cancelled, so OK, which ends the process with System.exit(0), is
        // its only exit.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                System.exit(0);
            }
        });
        builder.show();
    }
	@Override
	protected void onNewIntent(Intent intent)
	{
		// If the agreement dialog is already showing, showEluaDialog returns early. The new intent
		// is then dropped, and Agree forwards the intent captured when the dialog was first built.
		if (!SettingsManager.getInstance().getBoolean("eula_accepted")) {
			showEluaDialog(intent);
		} else {
			handleIntent(intent);
		}
	}
	
	private void queueIntentToOperaMain(Intent intent)
	{
		// A copy is queued so that the setClass call later retargets the copy, not the intent the
		// activity received.
		mIntentList.add(new Intent(intent));
	}
	
	private void handleIntent(Intent intent)
	{
		queueIntentToOperaMain(intent);
		startOperaOrSendIntent();
	}

	private void acceptEULA()
	{
		SettingsManager.getInstance().putBoolean("eula_accepted", true);
	}
	
	private void startOperaOrSendIntent() {
		// An empty queue still launches the main activity, with a bare intent.
		if (mIntentList.isEmpty()) {
			Intent intent = new Intent(getBaseContext(), OperaMainActivity.class);
			startActivity(intent);
		} else {
			for (Intent intent : mIntentList) {
				intent.setClass(getBaseContext(), OperaMainActivity.class);
				startActivity(intent);
			}
			mIntentList.clear();
		}
		// The pending-transition override comes straight after finish so that this activity's exit
		// uses the non_fade animations.
		finish();
		overridePendingTransition(R.animator.non_fade, R.animator.non_fade);
	}
	
	private void showEluaDialog(final Intent intent) {
		// Returns early while a dialog is showing, so repeated calls never stack dialogs.
		if (mEluaDialog != null && mEluaDialog.isShowing()) {
			return;
		}
		View eluaView = LayoutInflater.from(OperaStartActivity.this).inflate(R.layout.home_privacy_elua_dialog, null);
		mEluaDialog = new Dialog(OperaStartActivity.this, R.style.custom_dialog);
		mEluaDialog.setContentView(eluaView);
		mEluaDialog.setCanceledOnTouchOutside(false);
		mEluaDialog.setCancelable(false);
		mEluaDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		String content = getResources().getString(R.string.start_activity_eula_dialog_content);
		
		final String permission = getResources().getString(R.string.start_activity_eula_dialog_permission);
		String softAgreement = getResources().getString(R.string.start_activity_eula_dialog_soft_agreement);
		String userAgreement = getResources().getString(R.string.start_activity_eula_dialog_user_agreement);
		// Each of the three phrases must appear inside the content string. indexOf returns -1 for
		// a missing phrase, and setSpan rejects that range.
		int softAgreementStartIndex = content.indexOf(softAgreement);
		// End of the soft-agreement phrase: its start index plus its length.
		int closeOmniUpdateDialogEndIndex = softAgreementStartIndex
				+ softAgreement.length();
		int userAgreementStartIndex = content.indexOf(userAgreement);
		int userAgreementEndIndex = userAgreementStartIndex
				+ userAgreement.length();
		int permissionStartIndex = content.indexOf(permission);
		int permissionEndIndex = permissionStartIndex
				+ permission.length();
		
		SpannableString ss = new SpannableString(content);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				TextView textView = (TextView) widget;
				// A transparent highlight colour hides the tap highlight on the link text.
				textView.setHighlightColor(getResources().getColor(
						android.R.color.transparent));
				// The soft-agreement link opens the Normal page, and the user-agreement link opens
				// the Privacy page.
				showEulaActivity(ContentPages.ContentPage.Normal);
			}
		}, softAgreementStartIndex, closeOmniUpdateDialogEndIndex,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ss.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				TextView textView = (TextView) widget;
				textView.setHighlightColor(getResources().getColor(
						android.R.color.transparent));
				showEulaActivity(ContentPages.ContentPage.Privacy);
			}
		}, userAgreementStartIndex, userAgreementEndIndex,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		// The permission phrase is only coloured, not clickable.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.eula_dialog_permission_color)), permissionStartIndex, permissionEndIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		TextView text = (TextView) eluaView.findViewById(R.id.text);
		// LinkMovementMethod is needed for the ClickableSpans to receive taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
 		text.setText(ss);
 		
        eluaView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Disagree only shows a toast. The dialog stays up and cannot be cancelled, so
                // agreeing is the only way forward.
                OpThemedToast.makeText(OperaStartActivity.this, 
                		getResources().getString(R.string.start_activity_eula_dialog_disagreement_tip), 
                		Toast.LENGTH_SHORT).show();
            }
        });
        
        eluaView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
        		// The dialog is dismissed and the flag persisted before forwarding, because
        		// handleIntent finishes this activity.
        		mEluaDialog.dismiss();
        		acceptEULA();
        		handleIntent(intent);
            }
        });
        
        mEluaDialog.show();
	}	
	
	private void showEulaActivity(ContentPages.ContentPage type) {
		Intent intent = new Intent(this, DrarinoEULAActivity.class);
		Bundle bundle = new Bundle();
		// The page type travels as a Serializable extra under the key "type".
		bundle.putSerializable("type", type);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
