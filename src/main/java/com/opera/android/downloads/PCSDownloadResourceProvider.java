/*
 * Builds and drives a downloads tab. createView inflates the layout, wires two buttons to this
 * click listener, runs refreshContent(false) and registers the bus listener. refreshContent picks
 * between a sign-in message with a tappable link and loadDownloads, depending on the
 * "download_pcs" setting. loadDownloads fills the section view through PcsDownloadManager
 * callbacks. The editMode flag decides what the buttons say and what the delete button does. The
 * dialogs and the delete path pass the selected rows' items to the manager.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.opera.android.OperaMainActivity;
import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.opera.android.utilities.SystemUtil;
import unnamed.ContentStateEvent;
import unnamed.DownloadItem;
import unnamed.DownloadItemView;
import unnamed.DownloadState;
import unnamed.EditModeChangedEvent;
import com.opera.android.EventDispatcher;
import unnamed.FeatureUtils;
import unnamed.IoUtils;
import unnamed.ItemViewArray;
import unnamed.LoadCallback;
import unnamed.OperaDialog;
import unnamed.PcsDownloadManager;
import unnamed.PcsDownloadManager$5;
import unnamed.PcsDownloadManager$6;
import unnamed.ProgressCallback;
import unnamed.ResourceBusListener;
import unnamed.ResourceProvider;

public final class PCSDownloadResourceProvider implements View.OnClickListener, ResourceProvider {

    private View rootView;
    private View footerView;
    private View listContainer;
    private PCSDownloadResourceProvider$SectionContentView contentView;
    private TextView messageView;
    private TextView actionButton;
    TextView progressText;
    private TextView secondaryButton;
    private SpannableStringBuilder loginMessage;
    private SpannableStringBuilder retryMessage;
    /**
     * Only changed through setEditMode, which keeps the button labels and the posted
     * EditModeChangedEvent in step with it.
     */
    private boolean editMode;
    private final ResourceBusListener busListener = new ResourceBusListener(this, (byte) 0);


    public static void applyEditMode(PCSDownloadResourceProvider resourceProvider,
                                     boolean editMode) {
        resourceProvider.setEditMode(editMode);
    }

    public static boolean isEditMode(PCSDownloadResourceProvider resourceProvider) {
        return resourceProvider.editMode;
    }

    /**
     * Passes true, so when the setting is on the list is cleared and fetched again rather than
     * reused.
     */
    public static void refreshLoginState(PCSDownloadResourceProvider resourceProvider) {
        resourceProvider.refreshContent(true);
    }

    public static void applyContentVisible(PCSDownloadResourceProvider resourceProvider,
                                           boolean visible) {
        resourceProvider.setContentVisible(visible);
    }

    /**
     * Does nothing when the mode is unchanged, so no duplicate EditModeChangedEvent is posted.
     * Each real switch relabels both buttons and posts the new state.
     */
    private void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            if (editMode) {
                actionButton.setText(R.string.common_delete);
                secondaryButton.setText(2131296690);
                EventDispatcher.post(new EditModeChangedEvent(true));
            } else {
                actionButton.setText(2131297138);
                secondaryButton.setText(R.string.topsites_item_edit_button);
                EventDispatcher.post(new EditModeChangedEvent(false));
            }
        }
    }

    public static void reloadDownloads(PCSDownloadResourceProvider resourceProvider) {
        resourceProvider.loadDownloads(true);
    }

    private void refreshContent(boolean resetDownloads) {
        SettingsManager settingsManager = SettingsManager.getInstance();
        // When this check is false, the tip and label are hidden and only the sign-in message is
        // shown. The download list is not loaded.
        if (!settingsManager.b("download_pcs")) {
            rootView.findViewById(R.id.download_tips_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.download_to_pc_label).setVisibility(View.GONE);
            setContentVisible(true);
            TextView messageView = this.messageView;
            // Built once and cached. Later calls reuse the same spannable and its click span.
            if (loginMessage == null) {
                final Context context = SystemUtil.getAppContext();
                String text = context.getString(R.string.business_message_need_sign_in);
                final String link = context.getString(R.string.business_message_sign_in_link);
                // The index is taken before the placeholder is replaced, so it marks where the
                // link text starts in the new string. For example, "Tap _LOGIN_ first" gives start
                // 4, and a 7-character link gets a span from 4 to 11.
                int start = text.lastIndexOf("_LOGIN_");
                final int color = context.getResources().getColor(R.color.blue);
                text = text.replace("_LOGIN_", link);
                ClickableSpan signInSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // start sign in
                        PcsDownloadManager.getInstance().login();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);
                    }
                };
                loginMessage = new SpannableStringBuilder(text);
                // The span is attached last, over exactly the link's characters, and its color
                // comes from the value captured above.
                loginMessage.clearSpans();
                loginMessage.setSpan(signInSpan, start, start + link.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            messageView.setText(loginMessage);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps. Without it the
            // link text would not react.
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            rootView.findViewById(R.id.download_tips_content).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.download_to_pc_label).setVisibility(View.VISIBLE);
            loadDownloads(resetDownloads);
        }
    }

    public static PCSDownloadResourceProvider$SectionContentView getContentView(PCSDownloadResourceProvider contentView) {
        return contentView.contentView;
    }

    /**
     * true shows the message view and hides the list container and action panel, leaving edit mode
     * first. false shows the list and action panel and hides the message.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            if (editMode) setEditMode(false);
            listContainer.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.download_action_panel).setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            rootView.findViewById(R.id.download_action_panel).setVisibility(View.VISIBLE);
        }
    }

    public static TextView getMessageView(PCSDownloadResourceProvider resourceProvider) {
        return resourceProvider.messageView;
    }

    private void loadDownloads(boolean refresh) {
        // Starts with the empty-list message shown. The load callbacks only add items and post
        // events, and they do not change this visibility here.
        setContentVisible(true);
        messageView.setText(R.string.downloads_empty_message);
        final PCSDownloadResourceProvider$SectionContentView contentView = this.contentView;
        loadItems:
        {
            // With refresh false and rows already present, no fetch is made: a
            // ContentStateEvent(true) is posted and the block is exited.
            if (refresh) {
                contentView.clearItems();
            } else if (contentView.getChildCount() > 0) {
                EventDispatcher.post(new ContentStateEvent(true));
                break loadItems;
            }

            PcsDownloadManager manager = PcsDownloadManager.getInstance();
            LoadCallback callback = new LoadCallback() {
                @Override
                public void onLoaded(List<DownloadItem> items) {
                    // Clears again because rows may have been added since the request started. The
                    // loaded list then replaces the old one and is put in its natural sort order.
                    contentView.clearItems();
                    PCSDownloadResourceProvider$SectionContentView.getItems(contentView).addAll(items);
                    Collections.sort(PCSDownloadResourceProvider$SectionContentView.getItems(contentView));
                    if (!PCSDownloadResourceProvider$SectionContentView.getItems(contentView).isEmpty()) {
                        // Removing before posting keeps at most one refresh task queued when
                        // several loads complete close together.
                        PCSDownloadResourceProvider$SectionContentView.getMainHandler(contentView)
                                .removeCallbacks(PCSDownloadResourceProvider$SectionContentView.getRefreshTask(contentView));
                        PCSDownloadResourceProvider$SectionContentView.getMainHandler(contentView)
                                .post(PCSDownloadResourceProvider$SectionContentView.getRefreshTask(contentView));
                    } else {
                        EventDispatcher.post(new ContentStateEvent(true));
                    }
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    EventDispatcher.post(new ContentStateEvent(false));
                }
            };
            // When the manager has no service, no fetch or cached delivery happens here. Only the
            // progress load below runs.
            if (manager.service != null) {
                // With refresh false and manager.dirty false, the cached lists are delivered only
                // if both flags are set. If only one is set, this falls through to a full fetch
                // without clearing the flags.
                if (!refresh && !manager.dirty) {
                    if (manager.tasksLoaded && manager.filesLoaded) {
                        // both lists are already loaded, deliver them without a new request
                        manager.handler.post(new PcsDownloadManager$5(manager, callback));
                        break loadItems;
                    }
                } else {
                    // A forced refresh or a dirty manager marks both lists unloaded before
                    // fetching again.
                    manager.tasksLoaded = false;
                    manager.filesLoaded = false;
                }
                // One callback object is shared by both fetches, and the lists are cleared first
                // so each fetch starts from empty.
                PcsDownloadManager$6 mergeCallback = new PcsDownloadManager$6(manager, callback);
                manager.tasks.clear();
                manager.files.clear();
                manager.fetchTasks(mergeCallback);
                manager.fetchFiles(mergeCallback);
            }
        }

        // Runs after the labeled block in every case, including the early exits, so progress text
        // is always requested.
        PcsDownloadManager.getInstance().load(refresh, new ProgressCallback() {
            @Override
            public void onProgress(long total, long rest) {
                // Shows downloaded bytes (total minus rest) against the total. With total 1000 and
                // rest 250, the text is formatted from 750 and 1000.
                progressText.setText(SystemUtil.getAppContext().getString(R.string.communication_panel_download_statue,
                        IoUtils.formatSize(total - rest), IoUtils.formatSize(total)));
            }

            @Override
            public void onError(int errorCode, String errorDesc) {

            }
        });
    }

    /**
     * Built lazily like the login message. Tapping its link calls reloadDownloads, which is a
     * loadDownloads(true) that clears and fetches again.
     */
    public static SpannableStringBuilder getRetryMessage(PCSDownloadResourceProvider resourceProvider) {
        if (resourceProvider.retryMessage == null) {
            final PCSDownloadResourceProvider provider = resourceProvider;
            final Context context = SystemUtil.getAppContext();
            String text = context.getString(R.string.click_to_retry);
            final String link = context.getString(R.string.search_again);
            // Same index-before-replace step as the login message, so the span covers the inserted
            // link text.
            int start = text.lastIndexOf("_RETRY_");
            final int color = context.getResources().getColor(R.color.blue);
            text = text.replace("_RETRY_", link);
            ClickableSpan retrySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // retry
                    reloadDownloads(provider);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                }
            };
            provider.retryMessage = new SpannableStringBuilder(text);
            provider.retryMessage.clearSpans();
            provider.retryMessage.setSpan(retrySpan, start, start + link.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return resourceProvider.retryMessage;
    }

    public static void refreshFooter(PCSDownloadResourceProvider resourceProvider) {
        resourceProvider.updateFooterVisibility();
    }

    /**
     * A no-op until getFooterView has inflated the footer, which is why getFooterView calls it
     * right after inflating. The divider is shown unless FeatureUtils.isHidden(4) is true.
     */
    private void updateFooterVisibility() {
        if (footerView != null) {
            footerView.findViewById(R.id.download_tab_footer_divider).setVisibility(
                    !FeatureUtils.isHidden(4)
                            ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View createView() {
        rootView = View.inflate(SystemUtil.getAppContext(), R.layout.download_tab, null);

        listContainer = rootView.findViewById(R.id.download_list_container);
        contentView = (PCSDownloadResourceProvider$SectionContentView) rootView.findViewById(R.id.download_content);
        messageView = (TextView) rootView.findViewById(R.id.download_tab_message);
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.warning_icon_dark, 0, 0);
        actionButton = (TextView) rootView.findViewById(R.id.download_btn_download);
        actionButton.setOnClickListener(this);
        progressText = (TextView) rootView.findViewById(R.id.download_progress);
        secondaryButton = (TextView) rootView.findViewById(R.id.download_btn_edit);
        secondaryButton.setOnClickListener(this);

        // Called with false so an already filled content view is kept instead of reloaded. The bus
        // is registered afterwards, and unregisterBus removes it.
        refreshContent(false);
        EventDispatcher.register(busListener);
        return rootView;
    }

    @Override
    public boolean hasView() {
        // Becomes true once createView has run, and stays true, since nothing here clears
        // rootView.
        return rootView != null;
    }

    @Override
    public String getTitle() {
        return SystemUtil.getAppContext().getResources().getString(R.string.communication_panel_download_manager);
    }

    @Override
    public View getFooterView() {
        if (footerView == null) {
            View view = View.inflate(SystemUtil.getAppContext(), R.layout.download_tab_footer, null);
            TextView label = (TextView) view.findViewById(R.id.download_settings_label);
            label.setText(R.string.communication_panel_download_manager);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_panel_thumbnail, 0, 0, 0);
            label.setCompoundDrawablePadding(4);
            footerView = view;
            updateFooterVisibility();
        }
        return footerView;
    }

    @Override
    public int getItemCount() {
        // Reports rows in the layout, not the size of the loaded items list.
        return contentView.getItemsCount();
    }

    @Override
    public void showClearDialog() {
        // Only the positive button acts, and either button dismisses the dialog.
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    PCSDownloadResourceProvider$SectionContentView contentView = PCSDownloadResourceProvider.getContentView(PCSDownloadResourceProvider.this);
                    // A copy is walked because removeItem deletes from itemViews during the loop.
                    ItemViewArray<DownloadItemView> views = contentView.itemViews.copy();
                    List<DownloadItem> placeholders = new ArrayList<>();
                    int size = views.size();
                    for (int i = 0; i < size; i++) {
                        DownloadItemView view = views.get(i);
                        if (view.isSelected()) {
                            DownloadItem item = view.getItem();
                            int state = item.state;
                            // Failed and cancelled rows go at once. Completed rows stay in
                            // deleting mode. Every selected item, whatever its state, is still
                            // passed to removeItems.
                            if (state == DownloadState.FAILED || state == DownloadState.CANCELLED) {
                                contentView.removeItem(item);
                            } else if (state == DownloadState.COMPLETED) {
                                view.setDeletingMode(true);
                            }
                            placeholders.add(item);
                        }
                    }
                    // removeItems is not called when nothing was selected.
                    if (placeholders.size() > 0) {
                        PcsDownloadManager.getInstance().removeItems(placeholders);
                    }
                }
                dialog.dismiss();
            }
        };

        OperaMainActivity activity = SystemUtil.getMainActivity();
        OperaDialog dialog = new OperaDialog(activity);
        dialog.setTitle(R.string.clear_selected_downloads);
        dialog.setPositiveButton(R.string.common_ok, dialogClickListener);
        dialog.setNegativeButton(R.string.common_cancel, dialogClickListener);
        dialog.show();
    }

    @Override
    public int getSelectedCount() {
        return contentView.getSelectedItemsCount();
    }



    @Override
    public void exitEditMode() {
        // Checked here as well as in setEditMode, so a call outside edit mode changes nothing.
        if (editMode) {
            setEditMode(false);
        }
    }

    @Override
    public void unregisterBus() {
        EventDispatcher.unregister(busListener);
    }

    @Override
    public void selectAll(boolean select) {
        PCSDownloadResourceProvider$SectionContentView contentView = this.contentView;
        ItemViewArray<DownloadItemView> views = contentView.itemViews;
        int size = views.size();
        for (int i = 0; i < size; i++) {
            DownloadItem item = views.get(i).getItem();
            // Pending items are never selected or deselected by this, so their current selection
            // stays as it is.
            if (item.state == DownloadState.PENDING) continue;
            contentView.itemViews.get(i).setSelected(select);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.download_btn_download:
                // In edit mode this button deletes the selection: deleteItem for exactly one item,
                // deleteItems for several, and nothing when none is selected. Outside edit mode it
                // asks for confirmation and then calls deleteAll.
                if (editMode) {
                    // delete downloads
                    ItemViewArray<DownloadItemView> views = contentView.itemViews;
                    // No copy is needed here because nothing is removed from itemViews locally.
                    // The manager gets the selected items.
                    List<DownloadItem> placeholders = new ArrayList<>();
                    int size = views.size();
                    for (int i = 0; i < size; i++) {
                        DownloadItemView itemView = views.get(i);
                        if (itemView.isSelected()) {
                            DownloadItem item = itemView.getItem();
                            placeholders.add(item);
                        }
                    }
                    int total = placeholders.size();
                    if (total == 1) {
                        PcsDownloadManager.getInstance().deleteItem(placeholders.get(0));
                    } else if (total > 1) {
                        PcsDownloadManager.getInstance().deleteItems(placeholders);
                    }
                } else {
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Only the positive button triggers deleteAll, and either button
                            // closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                PcsDownloadManager.getInstance().deleteAll();
                            }
                            dialog.dismiss();
                        }
                    };

                    OperaDialog dialog = new OperaDialog(SystemUtil.getMainActivity());
                    dialog.setTitle(R.string.clear_selected_downloads);
                    dialog.setPositiveButton(R.string.common_ok, dialogClickListener);
                    dialog.setNegativeButton(R.string.common_cancel, dialogClickListener);
                    dialog.show();
                    // Called after show() on the dialog instance.
                    dialog.enableCancel();
                }
                break;
            case R.id.download_btn_edit:
                // In edit mode this button only exits. Otherwise it enters edit mode.
                if (editMode) {
                    setEditMode(false);
                } else {
                    setEditMode(true);
                }
                break;
        }
    }

}
