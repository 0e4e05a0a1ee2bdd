/*
 * Feeds a ListView with three fixed rows, one per SectionType, each inflated from its own layout.
 * Rows whose root is a SettingsSectionView are bound with the owning SettingsFragment2 and their
 * section. The section ordinal serves as the row's view type, and indexOfSection maps a section
 * back to its row position for scrolling.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.settings.SettingsSectionView;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

  public enum SectionType {
    BASIC, ADVANCED, HELP;

    /**
     * Maps an ordinal back to a section and returns null instead of throwing when out of range;
     * for example 2 gives HELP, while 3 or -1 give null.
     */
    public static SectionType getSectionType(int index) {
      SectionType[] types = SectionType.values();
      if (index < 0 || index >= types.length) {
        return null;
      }

      return types[index];
    }
  }

  static class SectionItem {

    SectionType section;
    int layoutRes;

    public SectionItem(SectionType section, int layoutRes) {
      this.section = section;
      this.layoutRes = layoutRes;
    }
  }

  /**
   * List order is display order, so a row's position is also the index that indexOfSection
   * returns.
   */
  private final List<SectionItem> items = new ArrayList<>();
  private final SettingsFragment2 activity;

  public SettingsAdapter(SettingsFragment2 activity) {
    this.activity = activity;

    items.add(new SectionItem(SectionType.BASIC, R.layout.activity_drarino_settings_basic));
    items.add(new SectionItem(SectionType.ADVANCED, R.layout.activity_drarino_settings_advanced));
    items.add(new SectionItem(SectionType.HELP, R.layout.activity_drarino_settings_help));
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    SectionItem item = items.get(position);
    View itemView = view;
    // A recycled view is reused without inflating again. This works because each section has its
    // own view type, so a recycled view always comes from the same layout.
    if (view == null) {
      itemView = inflateItem(item, parent.getContext(), parent);
    }

    // Layouts whose root is not a SettingsSectionView are shown but never bound.
    if (itemView instanceof SettingsSectionView) {
      SettingsSectionView sectionView = (SettingsSectionView) itemView;
      sectionView.bind(activity, item.section);
    }

    return itemView;
  }

  private View inflateItem(SectionItem item, Context context, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(item.layoutRes, parent, false);
  }

  @Override
  public int getViewTypeCount() {
    // There is one view type per row. This stays valid only while each of the three sections
    // appears once, so every ordinal, 0 to 2, is below this count.
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).section.ordinal();
  }

  public int indexOfSection(SectionType section) {
    for (int n = 0; n < items.size(); n++) {
      SectionItem item = items.get(n);
      if (item.section == section) {
        return n;
      }
    }

    // The caller treats -1, meaning the section is not listed, as "don't scroll".
    return -1;
  }
}
