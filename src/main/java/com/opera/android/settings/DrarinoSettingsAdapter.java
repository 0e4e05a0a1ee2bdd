/*
 * Backs a list of settings sections, with one row per section. The constructor fixes the rows
 * once: basic, advanced and help, plus debug when debugLevel exceeds 10 at that moment. getView
 * inflates a section's layout only when no recycled view is offered. It then hands the fragment
 * and section type to any SettingsSectionView so that view can fill itself.
 */
package com.opera.android.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面中各个小节间的适配器
 */
public class DrarinoSettingsAdapter 
extends BaseAdapter
{	
    private final OperaSettingsFragment fragment;
	
	// 调试等级，大于10时显示调试小节
    static int debugLevel = 0;
    
	/**
	 * Sections are always appended in enum order, which keeps every type ordinal below the section
	 * count.
	 */
	private final List sections = new ArrayList();
	
	/**
	 * 设置界面适配器的构造函数
	 */
	public DrarinoSettingsAdapter(OperaSettingsFragment frag)
	{
		fragment = frag;
		
		sections.add(new DrarinoSettingsAdapter$SettingsSection(DrarinoSettingsAdapter$SettingsSectionType.BASIC, R.layout.activity_drarino_settings_basic));
		sections.add(new DrarinoSettingsAdapter$SettingsSection(DrarinoSettingsAdapter$SettingsSectionType.ADVANCED, R.layout.activity_drarino_settings_advanced));
		sections.add(new DrarinoSettingsAdapter$SettingsSection(DrarinoSettingsAdapter$SettingsSectionType.HELP, R.layout.activity_drarino_settings_help));
		
		// debugLevel is read only here, so raising it later affects only adapters built
		// afterwards.
		if (debugLevel > 10) {
			sections.add(new DrarinoSettingsAdapter$SettingsSection(DrarinoSettingsAdapter$SettingsSectionType.DEBUG, R.layout.activity_drarino_settings_debug));
		}
	}
	
	/**
	 * 将sections和各个section的layout文件进行对应，通过inflate的形式，填充layout内容
	 */
	private View inflateSection(DrarinoSettingsAdapter$SettingsSection section, Context ctx, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
		// Passing false leaves attaching to the list view, while parent still supplies the layout
		// params.
		return inflater.inflate(section.layoutId, parent, false);
	}
	
	/**
	 * 获得有多少小节
	 */
	@Override
	public int getCount() 
	{
		return sections.size();
	}

	/**
	 * 父类对应的相同函数，获得指定位置的item
	 */
	@Override
	public Object getItem(int position) 
	{
		return sections.get(position);
	}

	/**
	 * 以位置作为item的id
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	// 返回指定位置的item type以便父类使用
	@Override
	public int getItemViewType(int position) {
        DrarinoSettingsAdapter$SettingsSection section = (DrarinoSettingsAdapter$SettingsSection) sections.get(position);
        // The ordinal works as a view type because sections follow enum order: with debug on,
        // DEBUG has ordinal 3 and the count is 4, so every type stays below getViewTypeCount.
        return section.type.ordinal();
    }
	
	// 复用已有的视图，没有时新创建
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        DrarinoSettingsAdapter$SettingsSection section = (DrarinoSettingsAdapter$SettingsSection) sections.get(position);
		View res = convertView;
		// A recycled view comes from a row of the same view type, so it already has this section's
		// layout.
		if (res == null) {
            res = inflateSection(section, parent.getContext(), parent);
        }
		// setup also runs on reused views, so each one is rebound to the current fragment.
		if(res instanceof SettingsSectionView) {
			((SettingsSectionView) res).setup(fragment, section.type);
		}
		return res;
	}
	
	// 每个小节一种视图类型
	@Override
	public int getViewTypeCount() {
        return sections.size();
	}
}
