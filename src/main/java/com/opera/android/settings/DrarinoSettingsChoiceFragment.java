/*
 * Shows a choice dialog for one setting, created with the setting's key and title in its
 * arguments. For the image-mode setting it hides the first option after the parent has built the
 * view.
 */
package com.opera.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 设置界面的选择框对话框
 */
public class DrarinoSettingsChoiceFragment extends OperaSettingsChoiceFragment {

    public static DrarinoSettingsChoiceFragment newInstance2(String title, String key) {
       DrarinoSettingsChoiceFragment fragment = new DrarinoSettingsChoiceFragment();
       Bundle bundle = new Bundle();
       bundle.putString("setting_key", key);
       bundle.putString("setting_title", title);
       fragment.setArguments(bundle);
       return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The parent must build the view first so the choice group exists before an option is
       // hidden.
       View view = super.onCreateView(inflater, container, savedInstanceState);
       // 图片模式下隐藏第一个选项
       if(this.settingKey.equals("image_mode")) {
          this.choiceGroup.getChildAt(0).setVisibility(View.GONE);
       }
       return view;
    }

}
