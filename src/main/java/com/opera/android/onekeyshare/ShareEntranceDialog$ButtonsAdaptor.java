/*
 * Builds the ordered list of share targets shown in the entrance dialog's grid and binds each one
 * to a button view. The constructor decides once which targets appear: two of them are added only
 * when WeixinHandler reports its app installed, so the list holds four or six entries. getView
 * writes each target's id onto the view it returns. That id is how ShareEntranceDialog.onItemClick
 * tells the buttons apart, since getItem and getItemId carry nothing.
 */
package com.opera.android.onekeyshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.marketing.WeixinHandler;
import com.drarino.browser.R;

import java.util.ArrayList;

/**
 * 按钮的适配器                 <br/>
 * 如果某个按钮被支持，则把对应的description加入到buttons中  <br/>
 * 各按钮的icon在getView里设置
 */
class ShareEntranceDialog$ButtonsAdaptor extends BaseAdapter
{

    private final Context context;
    private final ArrayList buttons;
    final ShareEntranceDialog dialog;
    /**
     * True when assertions are disabled for ShareEntranceDialog, so the range check in getView
     * runs only with assertions enabled.
     */
    private static final boolean assertionsOff = !ShareEntranceDialog.class.desiredAssertionStatus();

    ShareEntranceDialog$ButtonsAdaptor(ShareEntranceDialog shareDialog, Context targetContext)
    {
        dialog = shareDialog;
        buttons = new ArrayList();
        context = targetContext;
        // Read once here; the list is not rebuilt if the app is installed while the dialog is
        // open.
        boolean weixinInstalled = WeixinHandler.getInstance().isWeixinInstalled();
        buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 0, R.string.share_by_one_key, R.drawable.share_one_key));
        // Grid positions do not match target ids: without the app the list is ids 0, 3, 4, 5, so
        // position 1 holds id 3.
        if (weixinInstalled)
            buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 1, R.string.share_to_weixin, R.drawable.share_weixin));
        buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 3, R.string.share_to_sina_weibo, R.drawable.share_sina_weibo_selected));
        if (weixinInstalled)
            buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 2, R.string.share_to_timeline, R.drawable.share_weixin_timeline));
        buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 4, R.string.share_to_qzone, R.drawable.share_qzone_selected));
        buttons.add(new ShareEntranceDialog$ButtonsAdaptor$TargetButton(this, 5, R.string.share_to_sms, R.drawable.share_sms));
    }

    public int getCount() {
        return buttons.size();
    }

    /**
     * Returns null, and getItemId returns 0, for every position; the view id set in getView
     * identifies the target instead.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0L;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        // Reuses a recycled view when the grid passes one, otherwise inflates without a parent.
        if(view == null)
            view = LayoutInflater.from(context).inflate(R.layout.share_entrance_button, null);
        if(!assertionsOff && i >= buttons.size()) {
            throw new AssertionError();
        } else {
            // The target id becomes the view id read by onItemClick. Icon and label are set on
            // every call so that recycled views show the current target.
            view.setId(((ShareEntranceDialog$ButtonsAdaptor$TargetButton)buttons.get(i)).targetId);
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(((ShareEntranceDialog$ButtonsAdaptor$TargetButton)buttons.get(i)).iconRes);
            ((TextView)view.findViewById(R.id.name)).setText(((ShareEntranceDialog$ButtonsAdaptor$TargetButton)buttons.get(i)).textRes);
            return view;
        }
    }

}
