/*
 * Start-page view provider for the left screen. createView inflates the layout and keeps the
 * scroll view, content container and floating title. Its EventHandler is registered on
 * EventDispatcher in setHeaderView and unregistered in setFooterView. Selecting a section
 * collapses the active one, remembers the scroll position and scrolls to the section after a
 * delay. Deselecting scrolls back to the remembered position. onScrollY shows the floating title
 * only while the view is scrolled at or past the active section's top.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.startpage.FullscreenStartPageView;
import com.opera.android.startpage.StartPageViewProvider;
import com.drarino.browser.R;

public class LeftScreenViewProvider implements StartPageViewProvider, LeftScreenScrollView.ScrollYListener {
  
  static class EventHandler {
    final LeftScreenViewProvider provider;

    EventHandler(LeftScreenViewProvider provider) {
      this.provider = provider;
    }

    /**
     * Whatever section was active is collapsed first, even when the clicked section is the same
     * one.
     */
    public void onSectionViewClicked(LeftScreenSectionViewClickedEvent event) {
      provider.log("onSectionViewClickedEvent() called!");
      if (provider.activeSection != null) {
        provider.activeSection.collapse();
      }

      if (event.selected) {
        // The position is saved only when no section was active. Switching straight from one
        // section to another keeps the position from before the first expansion, and deselecting
        // returns there.
        if (provider.activeSection == null) {
          provider.originalScrollY = provider.scrollView.getScrollY();
        }
        provider.activeSection = event.sectionView;
        // The section top is read when the runnable runs 100 ms later. A deselect in between sets
        // activeSection to null, and the check inside then skips the scroll.
        provider.scrollView.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (provider.activeSection == null) {
              // already switch back
              return;
            }
            // Example: a section top of 300 with 40 of container padding scrolls to 340, the same
            // threshold onScrollY uses.
            final int adjustedTop = provider.activeSection.getSectionTop() + provider.getContentTopPadding();
            provider.log("scroll to adjusted top = " + adjustedTop);
            provider.scrollView.smoothScrollTo(0, adjustedTop);
          }
        }, 100);
      } else {
        provider.activeSection = null;
        provider.log("scroll back, originalScrollY = " + provider.originalScrollY);
        provider.scrollView.smoothScrollTo(0, provider.originalScrollY);
      }
    }
  }
  
  /**
   * These views are null until createView runs. Methods that touch them without a null check
   * assume it has already run.
   */
  private FrameLayout contentContainer;
  LeftScreenScrollView scrollView;

  private final EventHandler eventHandler = new EventHandler(this);
  private LeftScreenFloatTitleView floatTitleView;
  /**
   * Null when no section is selected. Set and cleared by EventHandler.
   */
  LeftScreenSectionView activeSection;
  int originalScrollY;
  
  private void log(String msg) {
  }

  private void setFloatTitleVisible(boolean visible) {
    if (visible) {
      this.floatTitleView.setSection(this.activeSection);
    }
    // INVISIBLE keeps the title's layout space. The section is assigned only when showing, so a
    // hidden title may still refer to an old section.
    this.floatTitleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  final int getContentTopPadding() {
    return this.contentContainer.getPaddingTop();
  }
  
  @Override
  public void setBottomOffset(int color) {
    // The argument is applied as a background color to every child of the scroll view's single
    // content child.
    int bgColor = color;

    if (scrollView != null) {
      // Checked only when assertions are enabled; otherwise getChildAt below returns null and the
      // null check covers it.
      assert scrollView.getChildCount() > 0;

      ViewGroup child = (ViewGroup) scrollView.getChildAt(0);
      if (child != null) {
        for (int i = 0 ; i < child.getChildCount(); ++i) {
          child.getChildAt(i).setBackgroundColor(bgColor);
        }
      }
    }
  }
  
  @Override
  public void setFullscreen(boolean fullscreen) {
  }
  
  @Override
  public void refresh() {
  }
 
  @Override
  public int getContentHeight() {
    return 4;
  }
  
  @Override
  public void setEditable(boolean editable) {
  }
  
  @Override
  public void setFooterView(View view) {
    EventDispatcher.unregister(eventHandler);
  }
  
  @Override
  public void setHeaderView(View view) {
    EventDispatcher.register(eventHandler);
  }
 
  @Override
  public FullscreenStartPageView getFullscreenView() {
    return null;
  }
 
  @Override
  public String getTitle(Context context) {
    return context.getResources().getString(R.string.startpage);
  }
  
  @Override
  public boolean isShowing() {
    return scrollView != null && !scrollView.isHidden();
  }
  
  @Override
  public void reset() {
  }
  
  @Override
  public void setPadding(int pagePadding, int startBottom) {
    if (scrollView != null) {
      // Example: with pagePadding and startBottom both 100, a scroll of 150 is left alone while 50
      // is moved to 100. Unequal values always scroll to pagePadding.
      if (pagePadding != startBottom || scrollView.getScrollY() < startBottom) {
        scrollView.scrollTo(scrollView.getScrollX(), pagePadding);
      }
    }
  }
  
  @Override
  public void setScrollOffset(int offset) {
    if (scrollView != null) {
      assert scrollView.getChildCount() > 0;

      View child = scrollView.getChildAt(0);
      if (child != null) {
        // Example: the top padding shrinking from 120 to 80 gives a delta of -40 and scrolls up by
        // 40, so the content stays where it was on screen.
        int delta = offset - child.getPaddingTop();
        child.setPadding(child.getPaddingLeft(), offset, child.getPaddingRight(), child.getPaddingBottom());
        if (delta < 0) {
          scrollView.scrollBy(0, delta);
        } else {
          // When the padding grew or stayed the same, no scroll happens. A scroll change with
          // unchanged coordinates is reported instead, so scroll listeners still re-evaluate.
          scrollView.notifyScrollChanged(
            scrollView.getScrollX(), scrollView.getScrollY(),
            scrollView.getScrollX(), scrollView.getScrollY());
        }
      }
    }
  }
  
  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View view = inflater.inflate(R.layout.leftscreen_view, parent, false);
    
    scrollView = (LeftScreenScrollView) view.findViewById(R.id.leftscreen_scroll_view);
    // The tag is the Integer value of the resource id itself.
    scrollView.setTag(Integer.valueOf(R.id.start_page_view_scroll_view_item_tag_key));
    scrollView.setScrollYListener(this);
    contentContainer = (FrameLayout) scrollView.findViewById(R.id.content);
    floatTitleView = (LeftScreenFloatTitleView) view.findViewById(R.id.float_section_title);
    floatTitleView.setBackgroundResource(R.drawable.leftscreen_float_section_title_view_bg);
    return view;
  }
  
  @Override
  public void onScrollY(int newScrollY) {
    if (activeSection == null) {
      this.setFloatTitleVisible(false);
    } else {
      log("onScrollY() called, newScrollY = " + newScrollY);
      final int sectionTop = activeSection.getSectionTop() + this.getContentTopPadding();
      log("clicked section view's Top = " + sectionTop);
      // Example: a threshold of 340 hides the title at a scroll of 339 and shows it at exactly
      // 340.
      if (newScrollY < sectionTop) {
        log("set float view invisible...");
        this.setFloatTitleVisible(false);
      } else {
        log("show float view...");
        this.setFloatTitleVisible(true);
      }
    }
  }
  
}
