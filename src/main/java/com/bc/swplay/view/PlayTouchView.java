/*
 * Overlay that shows network delay and lets the user pick playback quality for an attached
 * SWPlayer. initViews inflates the layout and wires the icon area to toggle the quality panel;
 * opening the panel reports event 30108. setSWPlayer checks the radio button that matches the
 * player's current level and then listens for changes. Each change sets the player's level,
 * reports event 30109 with a quality code and closes the panel. setAdUuid supplies the key used to
 * attach cached ad info to this view's reports.
 */
package com.bc.swplay.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bc.activities.details.cache.AdInfoCache;
import com.bc.common.util.Logger;
import com.bc.loader.R;
import com.bc.player.playinterface.SWPlayer;
import com.bc.report.ActionManager;
import com.bc.report.ReportParams;

import java.util.HashMap;

public class PlayTouchView extends LinearLayout {
    private Context context;
    private String tag = "PlayTouchView";
    
    //清晰度选择视图
    private View qualityLayout ;
    private FrameLayout iconLayout;
    private RadioGroup qualityGroup;

    private ImageView delayIcon;
    private TextView delayText;
    /**
     * Null until setAdUuid is called; reports then go out without ad info.
     */
    private String adUuid = null;
    
    private SWPlayer player;

    public PlayTouchView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PlayTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public PlayTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }
    
    /**
     * Does nothing until setSWPlayer has attached a player.
     */
    final void setPlayLevel(int playLevel) {
        if(player != null) {
            player.changePlayLevel(playLevel);
        }
    }
    
    /**
     * Attaches ad info from the cache only when adUuid is non-empty, and a "code" argument only
     * when code is non-null. It then hands both to ActionManager with the event code.
     */
    final void reportEvent(int eventCode , Integer code) {
        //上报参数
        ReportParams reportParams = new ReportParams();
        if(!TextUtils.isEmpty(adUuid)) {
            reportParams.adInfo = AdInfoCache.getInstance().getAdInfo(adUuid);
        }

        HashMap<String, Object> args = new HashMap<>();
        if(code != null) {
            args.put("code", code);
        }
        ActionManager.getInstance().report(context , eventCode , args , reportParams);
    }
    
    /**
     * Only showing the panel is reported; hiding it through this toggle or through hideQuality
     * sends nothing.
     */
    final void toggleQuality() {
        if(qualityLayout != null) {
            if(qualityLayout.getVisibility() == VISIBLE) {
                qualityLayout.setVisibility(GONE);
            }else {
                qualityLayout.setVisibility(VISIBLE);
                reportEvent(30108 ,null);
            }
        }
    }

    /**
     * Called from every constructor, so the child views exist before any setter runs; views
     * missing from the layout leave their fields null.
     */
    public void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.bcad_sw_play_touch_view_layout, this);
        iconLayout = (FrameLayout) view.findViewById(R.id.bcad_sw_play_touch_icon_layout);
        if(iconLayout != null) {
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleQuality();
                }
            });
            delayIcon = (ImageView) iconLayout.findViewById(R.id.bcad_sw_iv_delay);
            delayText = (TextView) iconLayout.findViewById(R.id.bcad_sw_tv_delay);
        }
        qualityLayout = view.findViewById(R.id.bcad_sw_play_quality_layout) ;
        if(qualityLayout != null) {
            qualityGroup = (RadioGroup) view.findViewById(R.id.bcad_rg_quality);
        }
    }
    
    public void hideQuality() {
        if(qualityLayout != null) {
            qualityLayout.setVisibility(GONE);
        }
    }
    
    @SuppressWarnings("unused")
    public void setAdUuid(String uuid) {
        this.adUuid = uuid;
    }
        
    @SuppressWarnings({"deprecation", "unused"})
    public void setNetworkDelay(int time) {
        // Values above 460 are shown as 460, e.g. 700 becomes "460ms".
        if(time > 460){
            time = 460;
        }
        String delayStr = time +"ms" ;
        delayText.setText(delayStr);
        // Below 100 is green, 100 to 249 is yellow, and 250 and above is red, with the icon tinted
        // to match; e.g. 300 shows "300ms" in red.
        if(time < 100){
            delayText.setTextColor(Color.GREEN);
            DrawableCompat.setTint(delayIcon.getDrawable(), Color.GREEN);
        }else if (time < 250){
            delayText.setTextColor(Color.YELLOW);
            DrawableCompat.setTint(delayIcon.getDrawable(), Color.YELLOW);
        }else{
            delayText.setTextColor(0xFFFF2424);
            DrawableCompat.setTint(delayIcon.getDrawable(),0xFFFF2424);
        } 
    }
    
    public void setSWPlayer(SWPlayer playerInterface) {
        this.player = playerInterface;
        if(player != null && qualityGroup != null) {
            int mPlayLevel = player.getCurrentPlayLevel();
            Logger.log(tag , "mPlayLevel = " + mPlayLevel);
            // 1：高清，2：标清，3：流畅
            if(mPlayLevel == 1) {
                qualityGroup.check(R.id.bcad_rb_quality_high);
            }else if(mPlayLevel == 2) {
                qualityGroup.check(R.id.bcad_rb_quality_middle);
            }else if(mPlayLevel == 3) {
                qualityGroup.check(R.id.bcad_rb_quality_low);
            }else {
                qualityGroup.check(R.id.bcad_rb_quality_low);
                player.changePlayLevel(3);
            }
            // The listener is set after the initial check, so syncing the button to the player
            // triggers no level change or report.
            qualityGroup.setOnCheckedChangeListener(  new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId == R.id.bcad_rb_quality_high) {
                        setPlayLevel(1);
                        reportEvent(30109 ,  103);
                    }else if(checkedId == R.id.bcad_rb_quality_middle) {
                        setPlayLevel(2);
                        reportEvent(30109 ,  102);
                    }else if(checkedId == R.id.bcad_rb_quality_low) {
                        setPlayLevel(3);
                        reportEvent(30109 ,  101);
                    }
                    // Runs on every change, including an id that matches none of the three
                    // buttons.
                    hideQuality();
                }
            });
        }
    }
    
}
