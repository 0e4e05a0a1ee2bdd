/*
 * Offers a list of label/value entries as radio buttons and reports the value of the one picked.
 * createView adds a button for each entry, puts a separator between them and preselects the first.
 * OK looks up the checked button's Entry and passes its value to Listener.onChoose. The dialog
 * cannot be cancelled by a back press or an outside touch, so Listener.onCancel is reached only
 * through cancel().
 */
package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

import java.util.List;

public class MultipleChoiceDialog implements DialogRequest {

	public interface Listener {
		void onChoose(String value);

		void onCancel();
	}

	/**
	 * label is the text shown on the button; value is what onChoose receives.
	 */
	public static class Entry {
		public String label;
		public String value;
	}

	@SuppressWarnings("rawtypes")
	private List entries;
	private String title;
	private Listener listener;

	@SuppressWarnings("rawtypes")
	public MultipleChoiceDialog(String title, List entries, Listener listener) {
		this.title = title;
		this.entries = entries;
		this.listener = listener;
	}

	private void notifyChoice(String choice) {
		listener.onChoose(choice);
	}

	private ViewGroup createView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.multiple_choice_dialog,
				null);
		final RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.multiple_choice_dialog_radio_group);
		// -1 means no button has been added yet, which marks the first entry.
		int selectedId = -1;
		for (Object o : entries) {
			Entry entry = (Entry) o;
			RadioButton button = (RadioButton) inflater.inflate(R.layout.activity_opera_settings_choice_item,
					radioGroup, false);
			// A fresh id for each button lets check() and getCheckedRadioButtonId tell them apart.
			button.setId(View.generateViewId());
			button.setText(entry.label);
			// The tag lets the OK handler get from the checked id back to its Entry.
			button.setTag(entry);

			// The first entry is preselected; later entries are preceded by a separator
			if (selectedId == -1) {
				selectedId = button.getId();
			} else {
				// Attaching to the group puts the separator before this button, so three entries
				// give button, separator, button, separator, button.
				inflater.inflate(R.layout.activity_opera_settings_choice_separator,
						radioGroup, true);
			}

			radioGroup.addView(button);
		}
		// With an empty list nothing is checked, and OK then dismisses without calling onChoose.
		if (selectedId != -1) {
			radioGroup.check(selectedId);
		}
		return viewGroup;
	}

	@Override
	public Dialog createDialog(final Context context) {
		final OperaDialog operaDialog = new OperaDialog(context);
		operaDialog.setTitle(this.title);
		operaDialog.setCanceledOnTouchOutside(false);
		operaDialog.setCancelable(false);
		final ViewGroup viewGroup = createView(context);
		operaDialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.multiple_choice_dialog_radio_group);
				int id = radioGroup.getCheckedRadioButtonId();
				// -1 means no button is checked.
				if (id != -1) {
					RadioButton button = (RadioButton) radioGroup.findViewById(id);
					Entry entry = (Entry) button.getTag();
					notifyChoice(entry.value);
				}
				dialog.dismiss();
			}
		});
		operaDialog.setCustomView(viewGroup);

		return operaDialog;
	}

	@Override
	public void cancel() {
		listener.onCancel();
	}
}
