/*
 * Hosts the downloads screen: a swipeable pager of download pages, a row of indicator icons, a
 * header with a back or select-all button, and a pop-up menu. onCreateView builds the views in
 * order: pager and adapter, indicators, page indicator, menu, refresh visibility, then the
 * starting tab. Page changes flow from the pager to the indicator icons and
 * SlidelinePageIndicator. Events from the EventDispatcher switch edit mode, track the selection
 * count and show or hide the refresh entry. editMode and selectedCount are shared by the header,
 * the menu button, back handling and the event handler. Before the fragment attaches, a
 * ButtonPressProvider must be set, and the hosting activity must implement Listener.
 */
package com.opera.android.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.opera.android.ButtonPressProvider;
import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.ShowDownloadSettingsOperation;
import com.opera.android.ThemeUtils;
import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.BrowserGotoOperation.GotoType;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import com.opera.android.custom_views.ScrollableViewPager;
import com.opera.android.custom_views.SlidelinePageIndicator;
import com.opera.android.nightmode.NightModeView;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadsFragment extends FullscreenFragment implements View.OnClickListener, ButtonPressProvider.Receiver, OnPageChangeListener {

	/**
	 * Header views of the pages, in page order, so a view's index in this list is its page
	 * position.
	 */
	private final List indicatorViews = new ArrayList();
	private final EventHandler eventHandler = new EventHandler(this);
	private View rootView;
	private ViewGroup container;
	private SlidelinePageIndicator pageIndicator;
	ScrollableViewPager viewPager;
	boolean editMode;
	private TextView titleView;
	View menuView;
	private ButtonPressProvider buttonPressProvider;
	private ImageView headerLeftButton;
	DownloadPagerAdapter pagerAdapter;
	/**
	 * Number of items selected on the current page in edit mode; it is reset to 0 on entering edit
	 * mode and after clearing a select-all.
	 */
	private int selectedCount;

	/**
	 * Must be implemented by the hosting activity, which is notified as the fragment attaches and
	 * detaches.
	 */
	public interface Listener {
		public void onFragmentDetached();

		public void onFragmentAttached(DownloadsFragment fragment);
	}

	/**
	 * Forwards dispatcher events to the fragment while it is attached; each method touches views,
	 * so events are expected only after onCreateView.
	 */
	static class EventHandler {
		final DownloadsFragment fragment;

		EventHandler(DownloadsFragment fragment) {
			this.fragment = fragment;
		}

		public void onEditModeSelected(DownloadEditModeSelectedEvent event) {
			fragment.updateSelectedCount(event.selected);
		}

		public void onViewEditModeChanged(DownloadViewEditModeChangedEvent event) {
			fragment.setEditMode(event.editMode);
		}

		public void onPcsViewEditModeChanged(PCSDownloadViewEditModeChangedEvent event) {
			fragment.setEditMode(event.editMode);
		}

		/**
		 * A failed login changes nothing here, since refresh visibility follows the stored login
		 * flag.
		 */
		public void onPcsLoginFinished(PCSLoginFinishedEvent event) {
			if (event.success) {
				fragment.updateRefreshVisibility();
			}
		}

		public void onPcsLogout(PCSLoginLogoutEvent event) {
			fragment.updateRefreshVisibility();
		}
	}

	private View inflateMenu(LayoutInflater inflater, ViewGroup menuViewContainer) {
		return inflater.inflate(R.layout.downloads_menu, menuViewContainer, false);
	}

	public static DownloadsFragment newInstance(int initialTabIndex) {
		DownloadsFragment fragment = new DownloadsFragment();
		Bundle args = new Bundle();
		// The key spelling must match the one read in onCreateView.
		args.putInt("intial_tab_index", initialTabIndex);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupMenu(LayoutInflater inflater, View layout) {
		ViewGroup menuViewContainer = (ViewGroup) layout.findViewById(R.id.container);
		menuView = inflateMenu(inflater, menuViewContainer);
		menuViewContainer.addView(menuView);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// The same listener serves the menu button, the menu background and the menu
				// entries; any path that does not return ends by hiding the menu.
				if (id == R.id.downloads_menu_button) {
					// In edit mode the menu button acts on the selection of the current page
					if (editMode) {
						pagerAdapter.pauseAt(viewPager.getCurrentItem());
						return;
					}
					// On the first page the menu button opens settings instead of the menu; on
					// other pages it shows the menu. If the menu is already visible, control falls
					// through and the menu hides.
					if (menuView.getVisibility() == View.GONE) {
						if (viewPager.getCurrentItem() == 0) {
							EventDispatcher.post(new ShowDownloadSettingsOperation());
							return;
						} else {
							animateMenu(true);
							return;
						}
					}
				} else if (id == R.id.downloads_show_settings) {
					EventDispatcher.post(new ShowDownloadSettingsOperation());
				} else if (id == R.id.refresh) {
					EventDispatcher.post(new RefreshPCSContentEvent());
				} else if (id == R.id.visit_pcs_web_page) {
					EventDispatcher.post(new BrowserGotoOperation("http://pan.baidu.com/wap/home", UrlOrigin.UiLink, GotoType.NEW_TAB_FOREGROUND));
					// Leaving the screen returns before the hide animation, since the fragment is
					// popped.
					goBack();
					return;
				}
				animateMenu(false);
			}
		};
		// Clicking the menu background matches no id, so it only hides the menu.
		menuView.setOnClickListener(listener);
		menuView.findViewById(R.id.downloads_show_settings).setOnClickListener(listener);
		menuView.findViewById(R.id.refresh).setOnClickListener(listener);
		menuView.findViewById(R.id.visit_pcs_web_page).setOnClickListener(listener);

		FrameLayout menuButtonContainer = (FrameLayout) layout.findViewById(R.id.menu_button_container);
		// The menu button container is made visible here, and the button's clicks go to the shared
		// listener.
		menuButtonContainer.setVisibility(View.VISIBLE);
		View menuButtonView = inflateMenuButton(inflater, menuButtonContainer);
		menuButtonContainer.addView(menuButtonView);
		menuButtonView.setOnClickListener(listener);
	}

	private View inflateMenuButton(LayoutInflater inflater, ViewGroup menuButtonContainer) {
		return inflater.inflate(R.layout.downloads_menu_button, menuButtonContainer, false);
	}

	private void updateSelectedCount(boolean increment) {
		// For example, 2 selected and an increment give 3; if the current page holds 3 items, the
		// header shows the all-selected state.
		selectedCount = (increment ? 1 : -1) + selectedCount;
		titleView.setText(getString(R.string.download_edit_mode_title, selectedCount));
		updateEditIcon(selectedCount == pagerAdapter.getItemCountAt(viewPager.getCurrentItem()));
	}

	private void animateMenu(boolean on) {
		// The menu ignores clicks while animating and becomes clickable again at the end.
		menuView.setClickable(false);
		int anim = on ? R.animator.grow_fade_in : R.animator.shrink_fade_out;
		final int endVisiblity = on ? View.VISIBLE : View.GONE;
		int duration = getResources().getInteger(R.integer.downloads_menu_duration);
		Animation a = AnimationUtils.loadAnimation(menuView.getContext(), anim);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The final visibility is applied only when the animation ends, so a hiding menu
				// stays visible while it shrinks.
				menuView.setVisibility(endVisiblity);
				menuView.setClickable(true);
			}
		});
		a.setDuration(duration);
		// The view must be visible for the animation to be drawn, including the hide animation.
		menuView.setVisibility(View.VISIBLE);
		menuView.startAnimation(a);
	}

	private void updateEditIcon(boolean isSelectedAll) {
		headerLeftButton.setSelected(isSelectedAll);
		// Tinting follows the selected state only when theme colors are enabled.
		if (ThemeUtils.isThemeColorEnabled()) {
			ThemeUtils.updateImageTint(headerLeftButton, isSelectedAll);
		}
	}

	private void setupIndicators() {
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.indicator_icons);
		DownloadPagerAdapter downloadpagerAdapter = (DownloadPagerAdapter) viewPager.getAdapter();
		int pageCount = downloadpagerAdapter.getCount();
		// Each page header becomes an equal-weight icon, with a 1-pixel separator before every
		// icon except the first; for 3 pages the row holds icon, separator, icon, separator, icon.
		for (int i = 0; i < pageCount; i++) {
			View icon = downloadpagerAdapter.getProvider(i).getHeaderView();
			icon.setOnClickListener(this);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f);
			layoutParams.gravity = Gravity.CENTER;
			icon.setLayoutParams(layoutParams);
			if (i == 0) {
				// The first icon starts selected, matching the pager's default position before the
				// starting tab is applied.
				icon.setSelected(true);
			} else {
				NightModeView seperator = new NightModeView(getActivity());
				seperator.setLayoutParams(new ViewGroup.LayoutParams(1, LayoutParams.MATCH_PARENT));
				seperator.setBackgroundResource(R.drawable.downloads_separator);
				container.addView(seperator);
			}
			container.addView(icon);
			// The background is set again on every pass; the result equals setting it once.
			container.setBackgroundResource(R.drawable.main_bg);
			indicatorViews.add(icon);
		}
	}

	final void goBack() {
        	getFragmentManager().popBackStackImmediate();
    	}

	final void updateRefreshVisibility() {
		// The refresh entry and its separator are shown together only while PCS is logged in.
		if (SettingsManager.getInstance().isPcsLoggedIn()) {
			rootView.findViewById(R.id.refresh_separator).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.refresh_separator).setVisibility(View.GONE);
			rootView.findViewById(R.id.refresh).setVisibility(View.GONE);
		}
	}

	public void toggleMenu() {
		// Opens the menu when it is hidden and closes it otherwise.
		animateMenu(menuView.getVisibility() == View.GONE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	public void setButtonPressProvider(ButtonPressProvider buttonPressProvider) {
		this.buttonPressProvider = buttonPressProvider;
	}

	public void setEditMode(boolean editMode) {
		// Repeated calls with the current mode do nothing, so the count is not reset by a
		// duplicate event.
		if (this.editMode != editMode) {
			// Swiping is locked in edit mode so the selection stays on one page; the select-all
			// icon is cleared in both directions.
			viewPager.setSwipeLocked(editMode);
			updateEditIcon(false);
			if (editMode) {
				headerLeftButton.setImageResource(R.drawable.download_edit_state_image);
				// Entering edit mode starts counting from zero and turns the menu button into a
				// remove button.
				selectedCount = 0;
				titleView.setText(getString(R.string.download_edit_mode_title, selectedCount));
				((ImageButton) rootView.findViewById(R.id.downloads_menu_button))
						.setImageResource(R.drawable.remove);
			} else {
				headerLeftButton.setImageResource(R.drawable.previous);
				titleView.setText(R.string.downloads_title);
				((ImageButton) rootView.findViewById(R.id.downloads_menu_button))
						.setImageResource(R.drawable.menu);
			}
			// The flag is updated last, after the views have been switched.
			this.editMode = editMode;
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		pageIndicator.onPageScrollStateChanged(state);
	}

	@Override
	public void onButtonPress() {
		// The hardware menu button toggles the menu only off the first page, matching the
		// on-screen menu button, which opens settings on the first page.
		if (viewPager.getCurrentItem() != 0) {
			toggleMenu();
		}
	}

	@Override
	public void onPageSelected(int position) {
		Iterator it = indicatorViews.iterator();
		while (it.hasNext()) {
			View v = (View) it.next();
			// Exactly the icon whose list index equals the new position is marked selected.
			v.setSelected(position == indicatorViews.indexOf(v));
		}
		pageIndicator.onPageSelected(position);
	}

	// Returns the content view of the page at the given position.
	public View getPageView(int pagePosition) {
		return pagerAdapter.getContentViewAt(pagePosition);
	}

	public void handleBack() {
		// Back closes an open menu first, then in edit mode calls resumeAll on the adapter, and
		// only otherwise leaves the screen.
		if (menuView.getVisibility() == View.VISIBLE) {
			animateMenu(false);
		} else if (editMode) {
			pagerAdapter.resumeAll();
		} else {
			goBack();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// setButtonPressProvider must be called before the fragment is attached; otherwise the
		// provider is null here.
		assert buttonPressProvider != null;
		buttonPressProvider.addReceiver(this);
		assert getActivity() instanceof Listener;
		((Listener) getActivity()).onFragmentAttached(this);
		// onDetach removes the receiver, notifies the activity and unregisters the handler,
		// undoing each step here.
		EventDispatcher.register(eventHandler);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped unless the fragment is added and not being removed.
		if (isDetached() || !isAdded() || isRemoving()) {
			return;
		}
		// A click on an indicator icon switches to its page, except in edit mode, where the page
		// stays fixed.
		int position = indicatorViews.indexOf(v);
		if (position >= 0) {
			if (!editMode) {
				viewPager.setCurrentItem(position);
			}
			return;
		}
		if (v.getId() == R.id.header_left_button) {
			if (editMode) {
				// The header button toggles select-all on the current page. The count becomes the
				// page's item count, or 0.
				boolean selectAll = !headerLeftButton.isSelected();
				int currentItem = viewPager.getCurrentItem();
				// The current page is told whether all its items are selected, and the header
				// count is then set to match.
				pagerAdapter.setProviderVisible(currentItem, selectAll);
				selectedCount = selectAll ? pagerAdapter.getItemCountAt(currentItem) : 0;
				titleView.setText(getString(R.string.download_edit_mode_title, selectedCount));
				updateEditIcon(selectAll);
			} else {
				goBack();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.download_fragment_container, container, false);
		headerLeftButton = (ImageView) rootView.findViewById(R.id.header_left_button);
		headerLeftButton.setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(R.string.downloads_title);
		this.container = (ViewGroup) rootView.findViewById(R.id.container);
		// The content is inflated without a parent and added afterwards, so the pager is built
		// inside the container.
		View contentView = inflater.inflate(R.layout.indicator_fragment_content, null, false);
		this.container.addView(contentView);
		viewPager = ((ScrollableViewPager) contentView.findViewById(R.id.indicate_view_pager));
		pagerAdapter = new DownloadPagerAdapter(container.getContext());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Indicators need the adapter already set on the pager, since they are built from its
		// pages' header views.
		setupIndicators();

		pageIndicator = (SlidelinePageIndicator) contentView.findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setBackgroundResource(R.drawable.main_bg);
		setupMenu(inflater, rootView);
		// The refresh entry exists only after setupMenu, so this call must come after it.
		updateRefreshVisibility();
		if (savedInstanceState == null) {
			// Without saved state, the starting tab comes from the newInstance arguments; a bundle
			// without the key yields 0, the first tab.
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			int tabIndex = savedInstanceState.getInt("intial_tab_index");
			viewPager.setCurrentItem(tabIndex);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's pages are released only when the fragment is destroyed, not when its view
		// is torn down.
		pagerAdapter.destroyAll();
	}

	@Override
	public void onDetach() {
		// super.onDetach runs first here, the reverse of onAttach, which registers after calling
		// super.
		super.onDetach();
		assert buttonPressProvider != null;
		buttonPressProvider.removeReceiver(this);
		assert getActivity() instanceof Listener;
		((Listener) getActivity()).onFragmentDetached();
		EventDispatcher.unregister(eventHandler);
	}
}
