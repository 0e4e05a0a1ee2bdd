/*
 * Sizes itself to the largest 9:16 box (portrait) or 16:9 box (landscape) that fits within 90% of
 * the space its parent offers. It then adds a gap margin on each side when that still fits, and
 * measures children against that exact size. setPortrait picks the orientation for the next
 * measure pass.
 */
package com.bc.swplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bc.loader.R;

public class PercentFrameLayout extends FrameLayout {
    //竖屏时的宽高比 9:16
    private static final int orWidth = 9;
    private static final int orHeight = 16;

    private boolean portrait  = true;//是否竖屏
    private int gapSize = 0;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int  width, height;

        // Read from the dimension resource on the first measure pass and kept afterwards, unless
        // it resolves to zero or less.
        if(gapSize <= 0){
            gapSize = getResources().getDimensionPixelSize(R.dimen.bcad_sw_gap);
        }
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        if(portrait ){//竖屏
            // A width-to-height ratio above 9:16 means height is the limit. For example, 1080x1920
            // ties, so the width branch runs: 972 wide and 972/9*16 = 1728 high.
            if ( screenWidth  * orHeight > screenHeight  * orWidth) {//高度撑起来
                height = (int) (screenHeight*0.9f);
                // Dividing before multiplying truncates, e.g. a height of 1000 gives 1000/16*9 =
                // 558 wide.
                width = height/orHeight*orWidth;
            } else { //最大宽度铺满
                width = (int) (screenWidth * 0.9f);
                height = width/orWidth*orHeight;
            }
        }else{//横屏
            if ( screenWidth  * orWidth > screenHeight  * orHeight ) {//高度撑起来
                height = (int) (screenHeight*0.9f);
                width = height/orWidth*orHeight;
            } else { //最大宽度铺满
                width = (int) (screenWidth * 0.9f);
                height = width/orHeight*orWidth;
            }
        }
        // The gap is added on both sides only when both padded sizes stay strictly below the
        // offered size.
        if((height + gapSize*2) < screenHeight && (width + gapSize*2) < screenWidth ){
            height += gapSize*2  ;
            width += gapSize*2;
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        widthMeasureSpec =  MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPortrait(boolean pt){
        portrait = pt;
    }
}
