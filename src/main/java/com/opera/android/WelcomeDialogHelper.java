/*
 * Registers an event handler that later decides whether to show the welcome dialog, and builds
 * that dialog: a custom message view with two extra buttons, plus two dialog buttons drawn dark
 * with white text. One listener instance is attached to both dialog buttons, to dismissal and to
 * the two custom buttons, so they all share its dismissedByButton flag.
 */
package com.opera.android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

class WelcomeDialogHelper {
	
	public static void registerWelcomeDialog(Context context) {
		EventDispatcher.register(new WelcomeDialogHelper$EventHandler(context), EventDispatcher.Group.Main);
	}

	static void showWelcomeDialog(Context context) {
		OperaDialog dialog = new OperaDialog(context);

		WelcomeDialogHelper$Listener listener = new WelcomeDialogHelper$Listener(dialog);
		View message = LayoutInflater.from(context).inflate(
				R.layout.welcome_dialog_message, null);

		dialog.setCustomView(message);
		dialog.setPositiveButton(R.string.remind_me_later_button, listener);
		dialog.setNegativeButton(R.string.close_button_mobile_classic, listener);
		dialog.setOnDismissListener(listener);
		// A touch outside does not close the dialog, so a stray tap cannot reach onDismiss without
		// the button flag and record a permanent dismissal.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();

		Button button;

		button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setBackgroundResource(R.drawable.dark_button);
		button.setTextColor(Color.WHITE);

		button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setBackgroundResource(R.drawable.dark_button);
		button.setTextColor(Color.WHITE);

		dialog.findViewById(R.id.welcome_dialog_faq_button).setOnClickListener(
				listener);
		dialog.findViewById(R.id.welcome_dialog_omc_button)
				.setOnClickListener(listener);

	}
}
