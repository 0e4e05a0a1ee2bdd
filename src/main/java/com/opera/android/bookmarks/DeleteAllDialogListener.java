/*
 * Handles the confirm dialog shown before deleting a selection that includes folders. The positive
 * button deletes the checked entries, and any button closes the dialog.
 */
package com.opera.android.bookmarks;

import android.content.DialogInterface;

import com.opera.android.custom_views.OperaDialog;

class DeleteAllDialogListener implements DialogInterface.OnClickListener {

    final BookmarkResourceProvider provider;
    final OperaDialog dialog;

    DeleteAllDialogListener(BookmarkResourceProvider provider, OperaDialog dialog) {
        this.provider = provider;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            provider.deleteSelected();
        }
        // Dismisses through the stored dialog reference rather than the callback argument.
        this.dialog.dismiss();
    }
}
