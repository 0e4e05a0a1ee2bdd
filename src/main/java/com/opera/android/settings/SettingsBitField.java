/*
 * Stores each slot of a bit field as a separate integer setting, named from a group key and the
 * slot index.
 */
package com.opera.android.settings;

import com.opera.android.utilities.BitField;

/**
 * 管理设置界面中的{@link BitField}对象
 */
public class SettingsBitField extends BitField {
	/**
	 * 根据给定的键值生成{@link BitField}<br>
	 * 所生成的{@link BitField}可以管理多个键值<em>(key)</em>，这些键值的标识形式为<em>key_位序号</em><br>
	 * 例如SettingsBitField("foo").readBits(0)读取的键值为<em>foo_0</em><br>
	 * 下属键值参见{@link BitField}的API文档
	 * @param key
	 * 作为设置管理中组键值的键值
	 */
	public SettingsBitField(String key) {
		this.key = key;
	}
	
	/**
	 * Builds the setting name for a slot: key "foo" with index 2 gives "foo_2".
	 */
	private String extractIndex(int index) {
		return key + "_" + index;
	}
	
	@Override
	protected void writeBits(int index, int val) {
		SettingsManager.getInstance().putInt(extractIndex(index), val);
	}
	
	@Override
	protected int readBits(int index) {
		return SettingsManager.getInstance().getInt(extractIndex(index));
	}
	
	/**
	 * The group key is fixed at construction, and every slot name starts with it.
	 */
	private final String key;
}
