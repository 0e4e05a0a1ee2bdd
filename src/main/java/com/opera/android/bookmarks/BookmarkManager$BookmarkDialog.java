package com.opera.android.bookmarks;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.opera.android.custom_views.OperaDialog;
import com.opera.android.utilities.SystemUtil;

/**
 * The dialog of the bookmark editor, the add dialogs and "move to folder": it shows the editor
 * view it is given, holds the folder picked in the folder browser and closes after either button.
 * Without an editor view it shows the folder's title, which opens the folder browser.
 */
class BookmarkManager$BookmarkDialog extends OperaDialog {
    private BookmarkFolder folder;
    private View editorView;

    BookmarkManager$BookmarkDialog(Context context, BookmarkFolder folder) {
        super(context);
        this.folder = folder;
    }

    BookmarkFolder getFolder() {
        return folder;
    }

    void setEditorView(View view) {
        editorView = view;
        setCustomView(view);
    }

    @Override
    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, closing(listener));
    }

    @Override
    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, closing(listener));
    }

    private DialogInterface.OnClickListener closing(final DialogInterface.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
                dismiss();
            }
        };
    }

    /**
     * Opens the folder browser; the folder picked there becomes this dialog's folder and its title
     * is shown in folderView.
     */
    void showFolderPicker(final TextView folderView) {
        FolderBrowser browser = FolderBrowser.newInstance();
        browser.setDialogListener(new FolderBrowser.DialogListener() {
            @Override
            public void onFolderSelected(BookmarkFolder selected) {
                folder = selected;
                folderView.setText(selected.getTitle());
            }

            @Override
            public void onDismiss() {
            }
        });
        browser.show(SystemUtil.getActivity().getSupportFragmentManager(), "bookmark_folder_browser");
    }

    @Override
    public void show() {
        if (editorView == null) {
            final TextView folderView = new TextView(getContext());
            folderView.setText(folder.getTitle());
            folderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFolderPicker(folderView);
                }
            });
            setEditorView(folderView);
        }
        super.show();
    }
}
