/*
 * A LinearLayout that remembers the controller and section it was last bound to and hands binding
 * work to that controller.
 */
package com.opera.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.SettingsAdapter;
import unnamed.SettingsFragment2;

public class SettingsSectionView extends LinearLayout {
    private SettingsAdapter.SectionType item;
    private SettingsFragment2 controller;

    public SettingsSectionView(Context context) {
        super(context);
    }

    public SettingsSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null controller still stores the section but skips the callback.
     */
    public void bind(SettingsFragment2 controller, SettingsAdapter.SectionType section) {
        this.controller = controller;
        this.item = section;
        if (this.controller != null) {
            this.controller.bindSection(this.item, this);
        }
    }

    /**
     * Uses the controller and section from the last bind, and does nothing if there is none. The
     * fields are kept, so a second unbind repeats the call.
     */
    public void unbind() {
        if (this.controller != null) {
            this.controller.bindSectionItems(this.item, this);
        }
    }
}
