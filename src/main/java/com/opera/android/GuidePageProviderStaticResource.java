/*
 * Builds one guide page from a layout, an image and two string resources, inflating a fresh view
 * each time it is asked. The header and text views are kept in protected fields so subclasses can
 * change the wording after creation. The remaining lifecycle hooks do nothing here.
 */
package com.opera.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarino.browser.R;

public class GuidePageProviderStaticResource implements GuidePagerAdapter.GuidePageProvider {
    protected final int headerRes;
    protected final int textRes;
    protected final int layoutRes;
    protected final int imageRes;

    protected TextView headerView;
    protected TextView textView;

    public GuidePageProviderStaticResource(
            int layoutRes, int imageRes, int headerRes, int textRes) {
        this.layoutRes = layoutRes;
        this.imageRes = imageRes;
        this.headerRes = headerRes;
        this.textRes = textRes;
    }

    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the adapter adds it to the pager container itself. The
        // layout must contain views with the ids image, header and text.
        View page = inflater.inflate(layoutRes, null);
        ImageView imageView = (ImageView) page.findViewById(R.id.image);
        imageView.setImageResource(imageRes);
        headerView = (TextView) page.findViewById(R.id.header);
        textView = (TextView) page.findViewById(R.id.text);
        headerView.setText(headerRes);
        textView.setText(textRes);
        return page;
    }

    @Override
    public void releaseView(Context context) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSelected() {
    }
}
