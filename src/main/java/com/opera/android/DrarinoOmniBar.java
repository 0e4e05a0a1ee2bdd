/*
 * Keeps a price-comparison button and popup in the address bar, alongside edit-mode button rules.
 * onPriceResult stores the result's items and source, works out whether every price is whole, and
 * shows the button. The first time this happens at all, a one-time tip is also shown and
 * remembered in the "drarino_price" preferences. A tap can open a bubble whose rows are inflated
 * from the items and share one price-column width. Entering edit mode or starting a load hides the
 * button, and refreshButtons shows it again when a result is held.
 */
package com.opera.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.custom_views.PriceBubble;
import com.opera.android.pricecompare.PriceItem;
import com.opera.android.pricecompare.PriceResult;
import com.opera.android.pricecompare.PriceSource;
import com.opera.android.tips.TipMessage;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.PreferenceUtils;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrarinoOmniBar extends OmniBar {
	/**
	 * Bubble currently shown, or null; dismissBubble clears it.
	 */
	private PriceBubble bubble;
	/**
	 * Set by allIntegerPrices for each new result; buildPriceItems reads it to choose the price
	 * format.
	 */
	private boolean integerPrices;
	/**
	 * PriceItem objects from the last PriceResult; kept across loads so setIsLoading can restore
	 * hasPriceResult.
	 */
	private List priceItems;
	private boolean hasPriceResult;
	private PriceSource priceSource;

	public boolean usesDefaultDisplay = true;

	/**
	 * Maps each PriceSource to the drawable shown as the source logo in the bubble; only HUIHUI
	 * and ETAO have entries.
	 */
	private static final HashMap priceIcons = new HashMap();

	static { // enum PriceSource
		priceIcons.put(PriceSource.HUIHUI, R.drawable.huihui_price);
		priceIcons.put(PriceSource.ETAO, R.drawable.etao_price);
	}

	public DrarinoOmniBar(Context paramContext) {
		super(paramContext);
	}

	public DrarinoOmniBar(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public DrarinoOmniBar(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	/**
	 * The source must be a key of priceIcons, because its Integer is unboxed directly to set the
	 * bubble's source logo.
	 */
	private PriceBubble createPriceBubble(List paramList, PriceSource paramPriceSource) {
		assert paramList != null;
		PriceBubbleImpl impl = new PriceBubbleImpl(this, getContext());
		impl.setBubbleView(R.layout.price_list);
		impl.setOnEntrySelelectedListener(new OnPriceSelectedListener(this));
		impl.setViews(buildPriceItems(paramList));
		((ImageView) impl.getBubbleView().findViewById(R.id.price_source)).setImageResource(((Integer) priceIcons.get(paramPriceSource)).intValue());
		return impl;
	}

	private void showPriceTip(View paramView) {
		TipSpawner tipSpawner = new TipSpawner(this, paramView);
		TipMessage tipMessage = TipMessage.create(getContext(),
				R.layout.price_popup_tip,
				R.string.price_compare_have_lowest_price);
		// The tip is shown for 3000 ms through the activity, which must be an DrarinoMainActivity.
		tipMessage.setSpawner(tipSpawner);
		((DrarinoMainActivity) getContext()).showTip(tipMessage,
				R.animator.drarino_tip_fade_in,
				R.animator.drarino_tip_fade_out, 3000);
	}

	/**
	 * The first pass measures each price view's natural width and keeps the largest. The second
	 * pass gives every price that width, so the column lines up. For example, widths 40, 55 and 48
	 * all become 55.
	 */
	private void alignPriceItems(List paramList) {
		int itemWidth = 0;
		for (int j = 0;j < paramList.size();j++) {
			View price = ((View) paramList.get(j)).findViewById(R.id.item_price);
			// With UNSPECIFIED, each price view reports its natural text width.
			int measure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			price.measure(measure, measure);
			if (price.getMeasuredWidth() > itemWidth) {
				itemWidth = price.getMeasuredWidth();
			}
		}
		for (int i = 0;i < paramList.size();i++) {
			View price = ((View) paramList.get(i)).findViewById(R.id.item_price);
			// Height comes from the menu text-button dimension, so rows keep the menu's height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
					getResources().getDimensionPixelSize(R.dimen.opera_menu_text_button_height));
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			price.setLayoutParams(params);
		}
	}

	/**
	 * Menus are closed before the popup is shown, so only the bubble is on screen; the spawner
	 * anchors it to the tapped view.
	 */
	private void showPriceBubble(View paramView) {
		bubble = createPriceBubble(priceItems, priceSource);
		if (bubble != null) {
			bubble.setSpawner(new PriceBubbleSpawner(this, paramView));
			((BrowserActivity) getContext()).closeMenus();
			((BrowserActivity) getContext()).showPopup(bubble);
		}
	}

	/**
	 * A price counts as whole when it is within 0.01 of the nearest integer. For example, 12.004
	 * rounds to 12 with a difference of 0.004, so it passes; 12.5 differs by 0.5 and clears the
	 * flag. An empty list returns true.
	 */
	private boolean allIntegerPrices(List paramList) {
		boolean flag = true;
		for (Object item : paramList) {
			PriceItem priceItem = (PriceItem) item;
			if (Math.abs(priceItem.price - Math.rint(priceItem.price)) >= 0.01) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Each row holds the title and a "￥" price. With integerPrices set, 12.0 shows as "￥12";
	 * otherwise 12.34 shows as "￥12.3". Each row is tagged with the item's URL for the selection
	 * listener.
	 */
	private List buildPriceItems(List priceResults) {
		ArrayList priceItems = new ArrayList();
		for (Object result : priceResults) {
			PriceItem priceItem = (PriceItem) result;
			LinearLayout viewItem = (LinearLayout) LayoutInflater.from(getContext()).inflate(
					R.layout.price_compare_item, null);
			((TextView) viewItem.findViewById(R.id.item_title)).setText(priceItem.title);
			TextView itemPrice = (TextView) viewItem.findViewById(R.id.item_price);
			if (integerPrices) {
				itemPrice.setText("￥" + (int) Math.rint(priceItem.price));
			} else {
				itemPrice.setText("￥" + String.format("%.1f", priceItem.price));
			}
			viewItem.setTag(priceItem.url);
			priceItems.add(viewItem);
		}

		((View) priceItems.get(0)).findViewById(R.id.lowest_price_indicator).setVisibility(
				VISIBLE);
		((View) priceItems.get(0)).setBackgroundResource(R.drawable.context_menu_rounded_top);
		alignPriceItems(priceItems);
		return priceItems;
	}

	/**
	 * True only while "has_received_price_result" is unset or false, that is, until
	 * setHasReceivedPrice(true) has run.
	 */
	private boolean updateLeftState() {
		SharedPreferences sharedPreference = getContext().getSharedPreferences("drarino_price",
				Context.MODE_PRIVATE);

		return !sharedPreference.getBoolean("has_received_price_result", false);
	}

	/**
	 * Runs on every refresh while a result is held, but the tip shows only once ever. The
	 * preference flag is set right after the first tip.
	 */
	private void setupPriceButton() {
		assert priceItems != null && priceSource != null;
		ImageButton priceButton = (ImageButton) findViewById(R.id.price_compare_button);
		priceButton.setOnClickListener(new PriceButtonClickListener(this));
		setButtonVisible(priceButton, true);

		if (updateLeftState()) {
			showPriceTip(priceButton);
			setHasReceivedPrice(true);
		}
	}

	/**
	 * An open bubble is dismissed first, so no popup stays up for a button that is hidden.
	 */
	private void resetPriceButton() {
		if (bubble != null) {
			dismissBubble();
		}
		setButtonVisible((ImageButton) findViewById(R.id.price_compare_button), false);
	}

	final void dismissBubble() {
		bubble = null;
		((BrowserActivity) getContext()).dismissPopup();
	}

	/**
	 * Writes the flag read by updateLeftState; PreferenceUtils.commit saves it.
	 */
	private void setHasReceivedPrice(boolean paramBoolean) {
		SharedPreferences.Editor localEditor = getContext().getSharedPreferences("drarino_price", Context.MODE_PRIVATE)
				.edit();
		localEditor.putBoolean("has_received_price_result", paramBoolean);
		PreferenceUtils.commit(localEditor);
	}

	/**
	 * With usesDefaultDisplay false, the change is made at once with no animation. A null drawable
	 * keeps the current image, but the visibility is still applied.
	 */
	@Override
	protected void setImageWithAnimation(ImageView iv,int paramInt, Drawable paramDrawable) {
		if (!this.usesDefaultDisplay) {
			if (paramDrawable != null) {
				iv.setImageDrawable(paramDrawable);
			}
			iv.setVisibility(paramInt);
			return;
		}
		super.setImageWithAnimation(iv, paramInt, paramDrawable);
	}

	/**
	 * Marks that a result is held before setupPriceButton, which asserts that items and source are
	 * set.
	 */
	public void onPriceResult(PriceResult paramPriceResult) {
		hasPriceResult = true;
		priceItems = paramPriceResult.items;
		priceSource = paramPriceResult.source;
		integerPrices = allIntegerPrices(priceItems);
		setupPriceButton();
	}

	/**
	 * In edit mode this goes by the length of the typed text in urlField rather than the parent's
	 * test.
	 */
	@Override
	protected boolean hasUrlText() {
		if (mode == OmniBarEditMode.Edit) {
			return urlField.length() > 0;
		}
		return super.hasUrlText();
	}

	@Override
	protected void refreshButtons() {
		// The price button is hidden while editing or without a result; otherwise it is set up
		// again.
		if ((mode == OmniBarEditMode.Edit) || !hasPriceResult) {
			resetPriceButton();
		} else {
			setupPriceButton();
		}
		super.refreshButtons();
	}

	@Override
	protected void updateModeButton() {
		// Edit mode always shows Clear. Otherwise the button shows Stop while loading and Reload
		// when not.
		if (mode == OmniBarEditMode.Edit) {
			setRightState(RightButtonState.Clear);
			return;
		}
		RightButtonState localRightButtonState;
		if (this.loading)
			localRightButtonState = RightButtonState.Stop;
		else {
			localRightButtonState = RightButtonState.Reload;
		}
		// If the state is unchanged, only the button's visibility is updated, following whether
		// there is URL text.
		if (rightState == localRightButtonState)
			setButtonVisible(this.modeButton, hasUrlText());
		else
			setRightState(localRightButtonState);
	}

	/**
	 * Drops the held result completely, so a later setIsLoading(false) cannot bring the button
	 * back.
	 */
	public void createPlusButtonDrawable() {
		hasPriceResult = false;
		priceItems = null;
		priceSource = null;
		resetPriceButton();
	}

	@Override
	protected Drawable getClearIconDrawable() {
		return loadDrawable(R.drawable.drarino_clear);
	}

	@Override
	public void onClick(View paramView) {
		// When the mode button is in the Clear state, the field's text is copied to the clipboard
		// before the parent handles the click.
		if ((paramView.getId() == R.id.mode_button)
				&& (rightState == RightButtonState.Clear)) {
			ClipboardUtils.copyToClipboard(urlField);
		}
		super.onClick(paramView);
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2,
			int paramInt3) {
		// While editing, the Clear button appears and disappears as text is typed or deleted.
		if ((mode == OmniBarEditMode.Edit) && (rightState == RightButtonState.Clear)) {
			setButtonVisible(modeButton, hasUrlText());
		}
		super.onTextChanged(paramCharSequence, paramInt1, paramInt2, paramInt3);
	}

	@Override
	public void setIsLoading(boolean paramBoolean) {
		// Starting a load hides the button. Ending a load restores the result flag only if items
		// and source are still held.
		if (paramBoolean) {
			hasPriceResult = false;
			resetPriceButton();
		} else if (priceItems != null && priceSource != null) {
			hasPriceResult = true;
		}
		super.setIsLoading(paramBoolean);
	}

	@Override
	protected void setRightState(RightButtonState paramRightState) {
		// In edit mode every state but Clear is ignored, so a load finishing while the user types
		// cannot replace Clear with Stop or Reload.
		if ((mode != OmniBarEditMode.Edit) || (paramRightState == RightButtonState.Clear))
			super.setRightState(paramRightState);
	}
}
