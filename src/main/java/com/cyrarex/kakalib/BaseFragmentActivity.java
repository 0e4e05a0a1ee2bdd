/*
 * Activity base that reports create, resume, pause and destroy to PageTracker under a page name
 * that a subclass supplies; each report is skipped while the name is null or empty.
 */
package com.cyrarex.kakalib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cyrarex.kakalib.util.PageTracker;

public abstract class BaseFragmentActivity extends FragmentActivity {
    private String pageName;

    /**
     * 设置pageName
     */
    protected void setPageName(String pageName) {
        // Must be called before super.onCreate, because the create event is sent from onCreate
        // using whatever name is set at that moment.
        this.pageName = pageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.onPageCreate(pageName);// 页面埋点
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.onPageDestroy(pageName);// 页面埋点
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.onPagePause(pageName);// 页面埋点
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.onPageResume(pageName);// 页面埋点
        }

    }

}
