/*
 * Holds one settings section: its type and the layout resource that is inflated for it. The
 * adapter keeps these in display order.
 */
package com.opera.android.settings;

class DrarinoSettingsAdapter$SettingsSection {
    // 记录小节的类型以及每一小节使用的layout文件id
    DrarinoSettingsAdapter$SettingsSectionType type;
    int layoutId;

    public DrarinoSettingsAdapter$SettingsSection(DrarinoSettingsAdapter$SettingsSectionType type, int layoutId) {
      this.type = type;
      this.layoutId = layoutId;
    }

}
