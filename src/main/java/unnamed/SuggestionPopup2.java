/*
 * Shows autocomplete suggestions in a PopupWindow whose content is a list backed by a
 * SpeedDialListAdapter. The constructor inflates the container, routes taps outside the list to
 * close events on the EventDispatcher bus, and registers an inner listener. show anchors the popup
 * below a view, and dismiss unregisters that listener, empties the adapter and closes the window.
 * updateSuggestions asks the adapter for results, and each SpeedDialChangedEvent for this adapter
 * shows or hides the list.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.OperaListView;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

public class SuggestionPopup2 {

	protected final PopupWindow popupWindow;
	protected final View rootView;
	private final AdapterChangeListener listener;
	private final OperaListView listView;
	private final SpeedDialListAdapter adapter;

	protected SuggestionPopup2(Context context, SpeedDialListAdapter adapter, boolean lazySize) {
		this.listener = new AdapterChangeListener();
		this.adapter = adapter;

		rootView = inflateContainer(context);
		// A tap on the container outside the list dismisses the menu while the action bar is
		// showing; otherwise it closes the suggestions.
		rootView.findViewById(R.id.suggestions_parent).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						boolean visible = SystemUtil.getMainActivity().getOperaActionBar().isShown();
						if (visible) {
							EventDispatcher.post(new MenuDismissEvent());
						} else {
							EventDispatcher.post(new CloseSuggestionsEvent());
						}
					}
				});
		this.listView = (OperaListView) rootView.findViewById(R.id.suggestion_list);
		listView.setAdapter(adapter);
		listView.setOnBlankAreaClickListener(new OperaListView.OnBlankAreaClickListener() {

			@Override
			public void onBlankAreaClick() {
				EventDispatcher.post(new CloseSuggestionsEvent());
			}
		});

		// -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the width always matches the parent and
		// lazySize only lets the height shrink to the content.
		this.popupWindow = new PopupWindow(rootView, -1, lazySize ? -2 : -1);
		popupWindow.setAnimationStyle(R.style.SuggestionPopupAnimation);
		int mode = PopupWindow.INPUT_METHOD_NEEDED;
		int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
		// The popup needs the input method, and ADJUST_RESIZE with STATE_UNCHANGED resizes the
		// popup around the keyboard without showing or hiding the keyboard.
		setInputModes(mode, softInputMode);
		// Registration happens only here, so a popup that has been dismissed no longer reacts to
		// adapter changes.
		EventDispatcher.register(listener);
	}

	public void setSearchMode(boolean searchMode) {
		adapter.setCompactMode(searchMode);
	}

	public void show(View anchorView) {
		if (popupWindow.isShowing()) {
			// When the popup is already open, this only re-anchors it, and -1 keeps the current
			// width and height.
			popupWindow.update(anchorView, -1, -1);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Calling setOverlapAnchor(false) by reflection before showAsDropDown places the
				// popup below the anchor instead of over it; the update after showing applies the
				// changed layout.
				this.disableOverlapAnchor();
			}
			popupWindow.showAsDropDown(anchorView);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				popupWindow.update();
			}

		}
	}

	private void disableOverlapAnchor() {
		ReflectUtils.invokeMethod(popupWindow, "setOverlapAnchor", new Class[] { Boolean.TYPE },
				false);
	}

	public static SuggestionPopup2 create(Context ctx, SpeedDialListAdapter adapter,
			boolean lazy, boolean floatBar) {
		// A true floatBar returns a KeyboardFloatBar built from the same arguments; otherwise a
		// plain popup is returned.
		return floatBar ? new KeyboardFloatBar(ctx, adapter, lazy) : new SuggestionPopup2(
				ctx, adapter, lazy);
	}

	public final void setInputModes(int inputMethodMode, int softInputMode) {
		popupWindow.setInputMethodMode(inputMethodMode);
		popupWindow.setSoftInputMode(softInputMode);
	}

	private View inflateContainer(Context context) {
		return LayoutInflater.from(context)
				.inflate(R.layout.drarino_suggestion_container, null, false);
	}

	public void clearSuggestions() {
		adapter.clear();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void dismiss() {
		// Unregistering before clearing means any change event the emptied adapter may post is no
		// longer handled by this popup.
		EventDispatcher.unregister(listener);
		clearSuggestions();
		popupWindow.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		popupWindow.setOnDismissListener(onDismissListener);
	}

	public void updateSuggestions(Tab tab, String text, Suggestion.Origin scope) {
		adapter.requestSuggestions(tab, text, scope);

	}

	public void onSoftKeyboardChanged(boolean shown) {
	}

	class AdapterChangeListener {

		@Subscribe
		public void onSuggestionsChanged(SpeedDialChangedEvent event) {
			// The bus is shared, so events from other adapters are ignored.
			if (event.adapter == adapter) {
				boolean hasSuggestions = event.adapter.getCount() != 0;
				boolean visible = listView.isShown();
				// The list is revealed and animated only on the change from hidden to non-empty.
				// An empty result hides it with INVISIBLE, which keeps its layout space, and a
				// non-empty update to a visible list changes nothing here.
				if (!visible && hasSuggestions) {
					ViewUtils.setVisibility(listView, View.VISIBLE);
					animateIn();
				} else if (!hasSuggestions) {
					ViewUtils.setVisibility(listView, View.INVISIBLE);
				}
			}
		}
	}

	private void animateIn() {
		Resources res = rootView.getContext().getResources();
		int title_margin = res.getDimensionPixelSize(R.dimen.omnibar_margin_vertical);
		// The list starts shifted up by the omnibar margin and fully transparent, then slides to 0
		// and fades to opaque over 250 ms; with an 8 px margin it starts at translationY -8.
		float offset = -title_margin;

		listView.setTranslationY(offset);
		ViewPropertyAnimator animate = listView.animate().translationY(0.0F);
		listView.setAlpha(0.0F);
		animate.alpha(1.0F);
		animate.setDuration(250L).start();
	}

	public OperaListView getListView() {
		return this.listView;
	}

}
