/*
 * Root layout of the left screen that wires up its child sections once inflated and keeps a list
 * of web sections in step with the section manager. onFinishInflate finds each child, runs their
 * setup in order, may show a hint, then registers for section updates and refreshes them.
 * onSectionsUpdated grows, hides and rebinds LeftScreenSectionView children so their number
 * matches the data. Static helpers give access to child views and push night mode into the
 * WebViews.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.base.ThreadUtils;

import java.util.List;

import unnamed.DeviceInfo;
import unnamed.EventBus;
import unnamed.IoUtils;
import unnamed.LocalNewsBaseView;
import unnamed.SectionData;
import unnamed.SectionListener;
import unnamed.SectionManager;
import unnamed.SectionsRefreshTask;
import unnamed.ThreadType;
import unnamed.WeatherUpdateTask;

public class LeftScreenView extends NightModeLinearLayout implements SectionListener<SectionData> {
    
    private LeftScreenWeatherView weatherView;
    private LeftScreenHotSpotsView hotSpotsView;
    private LocalNewsBaseView recommendView;
    private LinearLayout sectionContainer;
    
    private LeftScreenToolsView toolsView;
    
    public LeftScreenView(Context context) {
        super(context);
    }
    
    public LeftScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public final void onSectionsUpdated(List<SectionData> sections) {
        final int newSectionCount = sections.size();
        final int sectionViewCount = sectionContainer.getChildCount();
        
        if (newSectionCount != sectionViewCount) {
            SettingsManager.getInstance().a("leftscreen_section_view_count", newSectionCount);
        }
        
        if (newSectionCount < sectionViewCount) {
            for (int i = newSectionCount; i < sectionViewCount; i++) {
                sectionContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }
        
        for (int i = sectionViewCount; i < newSectionCount; i++) {
            // Passing sectionContainer as root attaches the new view to the end, so getChildAt(i)
            // below finds it.
            inflate(getContext(), R.layout.leftscreen_section_item, sectionContainer);
        }
        
        for (int i = 0; i < newSectionCount; i++) {
            final SectionData section = sections.get(i);
            final LeftScreenSectionView sectionView = (LeftScreenSectionView) sectionContainer
                    .getChildAt(i);
            // a view hidden by an earlier, shorter update may be reused here
            sectionView.setVisibility(View.VISIBLE);
            sectionView.bindData(section);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        weatherView = (LeftScreenWeatherView) findViewById(R.id.weather);
        
        hotSpotsView = (LeftScreenHotSpotsView) findViewById(R.id.hotspots);
        recommendView = (LocalNewsBaseView) findViewById(R.id.recommend);
        
        sectionContainer = (LinearLayout) findViewById(R.id.section_container);
        
        toolsView = (LeftScreenToolsView) findViewById(R.id.tools);
        
        // The weather view starts with the location from its data source; the registered
        // WeatherUpdateTask handles later updates on the main thread.
        weatherView.setLocation(weatherView.dataSource.getLocation());
        EventBus.register(new WeatherUpdateTask(weatherView), ThreadType.Main);
        
        LeftScreenTopSitesView topSitesView = (LeftScreenTopSitesView) findViewById(R.id.topsites);
        topSitesView.load();
        
        ((LeftScreenMostVisitedHistoryView) findViewById(R.id.mostvisited)).setupViews();
        
        // Hot spots and recommend must be set up before the hint check, which reads their
        // visibility.
        hotSpotsView.setupViews();
        
        recommendView.setupViews();
        
        // The hint container is shown only when the device allows the hint and neither hot spots
        // nor recommendations are visible. The runnable later calls hideHintView, and 3 * 1000 is
        // passed with it.
        if (DeviceInfo.shouldShowHint(getContext())
                && hotSpotsView.getVisibility() != View.VISIBLE
                && recommendView.getVisibility() != View.VISIBLE) {
            findViewById(R.id.left_screen_hint_container).setVisibility(View.VISIBLE);
            ThreadUtils.a(new Runnable() {
                @Override
                public void run() {
                    hideHintView(LeftScreenView.this);
                }
            }, 3 * 1000);
        }
        
        SettingsManager.getInstance().c("leftscreen_section_view_count");
        // The listener is added before refresh so the refreshed sections reach onSectionsUpdated.
        SectionManager.getInstance().addListener(this);
        SectionManager.getInstance().refresh();
        
        toolsView.setupTools();
        
        EventBus.register(new SectionsRefreshTask(this), ThreadType.Main);
        // Children such as the WebViews cannot take focus within this layout.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
    
    public static void setNightMode(LeftScreenView leftScreenView, boolean nightMode) {
        // Applies to every section WebView, hidden ones included, so a reused section already
        // matches the mode.
        leftScreenView.weatherView.setNightMode(leftScreenView.weatherView.contentView, nightMode);
        for (int i = 0; i < leftScreenView.sectionContainer.getChildCount(); i++) {
            IoUtils.setNightMode(((LeftScreenSectionView) leftScreenView.sectionContainer.getChildAt(i)).webView, nightMode);
        }
        IoUtils.setNightMode(leftScreenView.toolsView.webView, nightMode);
    }
    
    public static void hideHintView(LeftScreenView leftScreenView) {
        // Looks up left_screen_hint_view, not the container shown in onFinishInflate, and does
        // nothing if it is missing or already not visible.
        View view = leftScreenView.findViewById(R.id.left_screen_hint_view);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }
    
    public static LeftScreenWeatherView getWeatherView(LeftScreenView leftScreenView) {
        return leftScreenView.weatherView;
    }
    
    public static LeftScreenHotSpotsView getHotSpotsView(LeftScreenView leftScreenView) {
        return leftScreenView.hotSpotsView;
    }
    
    public static LocalNewsBaseView getRecommendView(LeftScreenView leftScreenView) {
        return leftScreenView.recommendView;
    }
}
