/*
 * Shows a dialog with a grid of share targets and a separate "more" button, and hands the chosen
 * ShareEntity to ShareProxy. The adaptor is built in onAttach and attached to the grid in
 * onCreateView. A click arrives through onItemClick or onClick, and each of these dismisses the
 * dialog, tags the entity with a target, posts a ShareEntryEvent and dispatches. The chosen flag
 * tells onDestroy whether the entity was handed off or should be recycled.
 */
package com.opera.android.onekeyshare;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class ShareEntranceDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The entity is kept only in a field, so an instance rebuilt through the public no-argument
     * constructor has a null entity and onCreate dismisses it.
     */
    public static ShareEntranceDialog newInstance(ShareEntity entity) {
        return new ShareEntranceDialog(entity);
    }

    private ShareEntranceDialog$ButtonsAdaptor buttonsAdaptor;
    private GridView buttonsContainer;
    private ShareEntity entity;
    /**
     * Set once the entity is passed on; onDestroy recycles the entity only while this is false.
     */
    private boolean chosen;

    public ShareEntranceDialog() {
    }

    private ShareEntranceDialog(ShareEntity target) {
        entity = target;
    }

    private void updateColumnCount() {
        final boolean landscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        // Three columns in landscape and two otherwise; recomputed on every configuration change.
        final int col_count = landscape ? 3 : 2;

        buttonsContainer.setNumColumns(col_count);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here so that it exists before onCreateView sets it on the grid.
        buttonsAdaptor = new ShareEntranceDialog$ButtonsAdaptor(this, activity);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        // Only the "more" button registers this listener in onCreateView; any other view id
        // dispatches the entity with no target added and chosen left false.
        if (view.getId() == R.id.btn_share_to_more) {
            chosen = true;
            entity.addTarget("more");
            EventDispatcher.post(new ShareEntryEvent("more"));
        }
        ShareProxy.getInstance().dispatchShare(entity);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateColumnCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses at once when there is no entity to share.
        if (null == entity)
            dismiss();

        // The theme follows the night-mode setting.
        setStyle(DialogFragment.STYLE_NO_TITLE, SettingsManager.getInstance().isNightMode() ? R.style.NightModeAlertDialog : R.style.AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View entranceView = inflater.inflate(R.layout.share_entrance_dialog, container, false);
        buttonsContainer = (GridView) entranceView.findViewById(R.id.buttons_container);
        buttonsContainer.setAdapter(buttonsAdaptor);
        buttonsContainer.setOnItemClickListener(this);
        updateColumnCount();
        // Tapping outside the dialog closes it without a choice, so chosen stays false and
        // onDestroy recycles the entity.
        getDialog().setCanceledOnTouchOutside(true);
        entranceView.findViewById(R.id.btn_share_to_more).setOnClickListener(this);
        return entranceView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles only an entity that was never dispatched, then drops the reference in either
        // case.
        if (!chosen && entity != null)
            entity.recycle();
        entity = null;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
        // Dismissed first in every case, including when the entity is already null.
        dismiss();
        if (null == entity)
            return;

        chosen = true;
        // The button view's id is the target id set by the adaptor
        switch (view.getId()) {
            // One-key share adds no explicit target before dispatch.
            case 0: // one key
                EventDispatcher.post(new ShareEntryEvent("one_key"));
                break;
            case 3: // Sina Weibo
                entity.addTarget("sina");
                EventDispatcher.post(new ShareEntryEvent("sina_weibo"));
                break;
            case 1: // Weixin
                entity.addTarget("weixin");
                EventDispatcher.post(new ShareEntryEvent("weixin"));
                break;
            case 2: // Weixin timeline
                entity.addTarget("timeline");
                EventDispatcher.post(new ShareEntryEvent("weixin_timeline"));
                break;
            case 4: // Qzone
                entity.addTarget("qq");
                EventDispatcher.post(new ShareEntryEvent("qzone"));
                break;
            case 5: // SMS
                entity.addTarget("sms");
                EventDispatcher.post(new ShareEntryEvent("sms"));
                break;
            default:
                // An unknown id adds no target and leaves chosen false before the entity is
                // dispatched.
                chosen = false;
        }
        ShareProxy.getInstance().dispatchShare(entity);
    }
}
