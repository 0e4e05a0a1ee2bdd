/*
 * Customizes OperaMenu with a data-traffic section, a compression notification and click routing
 * for the menu, action bar and bottom bar buttons. onFinishInflate caches the traffic views and
 * applies the static notification flag, so it must run before setCompressionEnabled or onMenuShown
 * touch those views. Each time the menu is shown, the traffic header and count are refreshed from
 * native stats. onClick turns button ids into message bus events or calls on the listener.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.brightness.BrightnessPage;
import com.opera.android.browser.NavigationDirection;
import com.opera.android.browser.NavigationRequest;
import com.opera.android.events.Event;
import com.opera.android.events.EventType;
import com.opera.android.invite.InviteManager;
import com.opera.android.marketing.DataTrafficPage;
import com.opera.android.marketing.TrafficFormatter;
import com.opera.android.stats.StatsHolder;
import com.drarino.browser.R;

public class DrarinoMenu extends OperaMenu {
    
    private static String logTag = "DrarinoMenu";
    
    private TextView trafficHeader;
    private TextView trafficSavedBody;
    private TextView trafficCountBody;
    private ImageView trafficButton;
    
    /**
     * Shared by every menu instance and kept across inflations; each new menu reads it in
     * onFinishInflate.
     */
    private static boolean compressionNotificationVisible;
    
    public DrarinoMenu(Context context) {
        super(context);
    }

    public DrarinoMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrarinoMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the flag for all menus and updates the given menu's notification view only when the
     * value changes. A null menu just records the value for the next inflation.
     */
    public static void setCompressionNotificationVisible(boolean visible, OperaMenu menu) {
        if (compressionNotificationVisible != visible) {
            compressionNotificationVisible = visible;
            if (menu != null) {
                menu.findViewById(R.id.compression_notification).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    @Override
    protected void setCompressionEnabled(boolean enabled) {
        // Uses the traffic views cached in onFinishInflate. When disabled, the button also stops
        // accepting clicks.
        trafficHeader.setEnabled(enabled);
        trafficSavedBody.setEnabled(enabled);
        trafficCountBody.setEnabled(enabled);
        trafficButton.setEnabled(enabled);
        trafficButton.setClickable(enabled);
    }

    @Override
    public void setCompressionPosition(boolean onTop, boolean forced) {
        // Acts only when the position changes or when forced. The settings divider and wrapper are
        // shown when compression is on top and gone otherwise.
        if (compressionOnTop != onTop || forced) {
            int flag = onTop ? View.VISIBLE : View.GONE;
            findViewById(R.id.opera_menu_settings_divider).setVisibility(flag);
            findViewById(R.id.menu_settings_wrapper).setVisibility(flag);
            super.setCompressionPosition(onTop, forced);
        }
    }
    
    /**
     * Hides the compression percentage and total-saved views; onFinishInflate calls it once per
     * inflation.
     */
    private void setupCompressionSwitch() {
        findViewById(R.id.compression_percentage_wrapper).setVisibility(View.GONE);
        findViewById(R.id.total_data_saved).setVisibility(View.GONE);
    }
    
    public static boolean getCompressionNotificationVisibility() {
        return compressionNotificationVisible;
    }

    private void setupListeners() {
        // Fills the header with the formatted value of stat 3 and the integer value of stat 9
        // followed by %, and the count body with stat 2. Because it runs on every menu show, the
        // figures are current each time the menu opens.
        Resources res = getContext().getResources();
        long totalSaved = StatsHolder.Native.instance.getStat(3);
        long totalReceived = StatsHolder.Native.instance.getStat(2);
        int saved = (int)StatsHolder.Native.instance.getStat(9);
        trafficHeader.setText(res.getString(R.string.drarino_data_traffic_func_menu_header,
                TrafficFormatter.format(totalSaved), saved + "%"));
        trafficCountBody.setText(res.getString(R.string.drarino_data_traffic_func_menu_body_count,
                TrafficFormatter.format(totalReceived)));
    }

    @Override
    protected void setupMainMenuClicks() {
        // Only these five menu items get this menu as their click listener here.
        findViewById(R.id.menu_settings).setOnClickListener(this);
        findViewById(R.id.menu_find_in_page).setOnClickListener(this);
        findViewById(R.id.menu_brightness).setOnClickListener(this);
        findViewById(R.id.menu_data_traffic_button).setOnClickListener(this);
        findViewById(R.id.menu_invite_friends).setOnClickListener(this);
    }
    
    @Override
    public void onMenuShown(View sourceView) {
        super.onMenuShown(sourceView);
        setupListeners();
    }
    
    @Override
    protected void setupActionBarClicks() {
        View actionBar = findViewById(R.id.opera_menu_action_bar_specific);
        actionBar.findViewById(R.id.forward_button).setOnClickListener(this);
        actionBar.findViewById(R.id.forward_button).setOnLongClickListener(this);
        actionBar.findViewById(R.id.home_button).setOnClickListener(this);
        actionBar.findViewById(R.id.share_button).setOnClickListener(this);
        actionBar.findViewById(R.id.history_button).setOnClickListener(this);
        actionBar.findViewById(R.id.downloads_button).setOnClickListener(this);
        actionBar.findViewById(R.id.settings_button).setOnClickListener(this);
    }
    
    @Override
    protected void setupBottomBarClicks() {
        View bottomBar = findViewById(R.id.opera_menu_bottom_navigation_bar_specific);
        bottomBar.findViewById(R.id.history_button).setOnClickListener(this);
        bottomBar.findViewById(R.id.downloads_button).setOnClickListener(this);
        bottomBar.findViewById(R.id.share_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Items that open a page or the invite hide the menu first, navigation items post bus
        // events, and the rest delegate to the listener. Settings is reached from both the action
        // bar button and the menu item.
        final int id = v.getId();
        if (id == R.id.forward_button) {
            MessageBus.post(new NavigationRequest(
                    NavigationDirection.FORWARD));
        } else if (id == R.id.home_button) {
            MessageBus.post(new HomeEvent(1));
        }  else if (id == R.id.share_button) {
            listener.share();
        } else if (id == R.id.history_button) {
            listener.showHistory();
        } else if (id == R.id.downloads_button) {
            listener.showDownloads();
        } else if (id == R.id.settings_button
                || id == R.id.menu_settings) {
            listener.showSettings();
        } else if (id == R.id.menu_find_in_page) {
            listener.findInPage();
        } else if (id == R.id.menu_exit) {
            listener.exit();
        } else if (id == R.id.menu_brightness) {
            listener.hideMenu();
            MessageBus.post(new ShowPageEvent(new BrightnessPage()));
        } else if (id == R.id.menu_data_traffic_button) {
            listener.hideMenu();
            MessageBus.post(new ShowPageEvent(DataTrafficPage
                    .newInstance()));
        } else if (id == R.id.menu_invite_friends) {
            listener.hideMenu();
            InviteManager.getInstance().showInvite(true);
            MessageBus.post(new Event(EventType.UI_INVITE_COUNT));
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The shared notification flag is applied on every inflation, so a new menu matches the
        // latest setter call.
        findViewById(R.id.compression_notification).setVisibility(compressionNotificationVisible ? View.VISIBLE : View.GONE);
        
        this.trafficHeader = (TextView) findViewById(R.id.menu_data_traffic_header);
        this.trafficSavedBody = (TextView) findViewById(R.id.menu_data_traffic_body_saved);
        this.trafficCountBody = (TextView) findViewById(R.id.menu_data_traffic_body_count);
        this.trafficButton = (ImageView) findViewById(R.id.menu_data_traffic_button);
        
        setupCompressionSwitch();
    }

	@Override
	public void setFindInPageEnabled(boolean enabled) {
		findViewById(R.id.menu_find_in_page).setEnabled(enabled);

	}
}
