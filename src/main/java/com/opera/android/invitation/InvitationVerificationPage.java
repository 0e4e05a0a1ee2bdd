/*
 * An invitation-code entry page. Tapping the verify button sends the typed code to a
 * UserVerificationChecker, disables the button and shows a progress indicator with a "verifying"
 * status. The checker reports back through onResult. A valid response posts
 * InvitationVerificationPassedEvent; a null or invalid response re-enables the button, shows the
 * fail marker and explains why. The child views are looked up in onFinishInflate, so the page has
 * to be inflated from a layout that contains those ids.
 */
package com.opera.android.invitation;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;

public class InvitationVerificationPage extends RelativeLayout implements
		View.OnClickListener, UserVerificationChecker.Listener {

	private Button submitButton;
	private TextView statusText;

	/**
	 * Consuming every touch keeps taps from reaching views behind the page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	public InvitationVerificationPage(Context context) {
		super(context);
	}

	public InvitationVerificationPage(Context context, AttributeSet attrs,
			int defStyle) {
		// defStyle is dropped; this delegates to the two-argument constructor.
		this(context, attrs);
	}

	public InvitationVerificationPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Only the submit button gets a click listener, so onClick sees only its id.
		submitButton = (Button) findViewById(R.id.invitation_verify_button);
		submitButton.setOnClickListener(this);
		statusText = (TextView) findViewById(R.id.invitation_status_verification_txt);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {

		case R.id.invitation_verify_button:
			String code = ((TextView) findViewById(R.id.invitation_edittext))
					.getText().toString();
			// This page is the callback; the server answer arrives in onVerificationResult.
			// Only the typed code is URI-encoded; uid and branding go into the form body as they
			// are.
			new UserVerificationChecker(this).checkCode(getContext(), Uri.encode(code));
			// The button stays disabled until a failed result, which blocks a second check while
			// one is running.
			submitButton.setEnabled(false);
			findViewById(R.id.invitation_verification_progress).setVisibility(
					View.VISIBLE);
			// The fail and ok markers are both hidden so no earlier outcome stays visible during
			// the new check.
			findViewById(R.id.invitation_verification_fail).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.invitation_verification_ok).setVisibility(
					View.INVISIBLE);
			statusText.setText(R.string.invitation_code_verification_status_verifying);
			break;
		}
	}

	@Override
	public final void onResult(UserVerificationChecker.Response result) {
		// A null result means no usable answer arrived and selects the "unavailable" text; a
		// non-null result that is not valid selects the "failed" text.
		if (result != null && result.valid) {
			// On success the progress view is left as it is; the page relies on listeners of the
			// posted event to move on.
			EventDispatcher.post(new InvitationVerificationPassedEvent());
		} else {
			submitButton.setEnabled(true);
			findViewById(R.id.invitation_verification_progress).setVisibility(View.INVISIBLE);
			findViewById(R.id.invitation_verification_ok).setVisibility(View.INVISIBLE);
			findViewById(R.id.invitation_verification_fail).setVisibility(View.VISIBLE);

			statusText
					.setText(result == null ? R.string.invitation_code_verification_status_unavailable
							: R.string.invitation_code_verification_status_failed);
		}
	}

}
