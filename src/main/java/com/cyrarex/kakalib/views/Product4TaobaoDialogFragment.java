/*
 * Builds a product card as a support Fragment from a serialized ProductInfo. The offline and
 * online price strings are parsed to floats, shown with a "￥" prefix when positive, and compared
 * to choose a hint about the online price. The image goes through the injected loader when both
 * the loader and an image URL exist; otherwise a placeholder icon is set. The loader must be set
 * before the view is created, while clicks on the root view reach clickListener whenever they
 * happen.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.data.model.ProductInfo;
import com.cyrarex.kakalib.utils.Logger;
import com.cyrarex.kakalib.utils.ResourceUtil;
import com.drarino.browser.R;

public class Product4TaobaoDialogFragment extends Fragment implements View.OnClickListener {

	private ProductInfo product;
	private android.a.e.b imageLoader;
	private View.OnClickListener clickListener;

	/**
	 * Returns null for a null product, so callers must check the result before adding it.
	 */
	public static Product4TaobaoDialogFragment newInstance(final ProductInfo product) {

		if (product == null) {
			return null;
		}
		final Product4TaobaoDialogFragment dialog = new Product4TaobaoDialogFragment();
		final Bundle args = new Bundle();
		args.putSerializable("product", product);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Read only in onCreateView, so setting it later does not affect a view already built.
	 */
	public void setImageLoader(android.a.e.b pImageLoader) {
		this.imageLoader = pImageLoader;
	}

	/**
	 * Read at click time, so it can be set or replaced at any point.
	 */
	public void setClickListener(View.OnClickListener pListener) {
		this.clickListener = pListener;
	}

	@Override
	public void onClick(View v) {

		if (this.clickListener != null) {
			this.clickListener.onClick(v);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		product = (ProductInfo) getArguments().getSerializable("product");

		// Zero stands for "no price": a failed or non-positive parse hides the matching rows
		// below.
		float online_price = 0f, offline_price = 0f;
		try {
			// The last character is dropped before parsing, e.g. "12.5x" becomes 12.5; a null or
			// empty string, or a non-number, throws and is swallowed, leaving 0.
			offline_price = Float.valueOf(product.getOfflinePrice().substring(0, product.getOfflinePrice().length() - 1));
		} catch (final Exception e) {
		}

		try {
			online_price = Float.valueOf(product.getOnlinePrice().substring(0, product.getOnlinePrice().length() - 1));
		} catch (final Exception e) {

		}
		final View dialogView = inflater
				.inflate(
						ResourceUtil.getLayoutId(getActivity(), "kakalib_product_4_taobao_info_dialog",
								R.layout.bookmark_editor), container, false);

		final View offlinepricecontainer = dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"offlinepricecontainer", R.id.splash_pushed_stub));
		// Negative values are handled like an absent price.
		if (offline_price > 0) {

			((TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "product_offline_price",
					R.id.start_page_view_pager))).setText("￥" + offline_price);
			offlinepricecontainer.setVisibility(View.VISIBLE);
		} else {
			offlinepricecontainer.setVisibility(View.GONE);
		}

		final TextView product_online_price_hint = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"product_online_price_hint", R.id.widget_layout));

		// The hint needs both prices. With offline 25 and online 12.5, dt = 12.5 > 10 and "%.0f"
		// gives "13"; with offline 8 and online 5.5, dt = 2.5 and "%.2f" gives "2.50".
		if (online_price > 0 && offline_price > 0) {
			product_online_price_hint.setVisibility(View.VISIBLE);
			if (online_price < offline_price) {
				float dt = offline_price - online_price;
				String price = dt > 10 ? String.format("%.0f", dt) : String.format("%.2f", dt);
				product_online_price_hint.setText(String.format(getResources().getString(
						ResourceUtil.getStringId(getActivity(), "kakalib_save",
								2131165192)), price));
			} else {

				// Online at least double offline, e.g. 20 against 10, shows the second string;
				// anything from equal up to under double hides the hint.
				if (online_price >= 2 * offline_price) {
					product_online_price_hint.setText(ResourceUtil.getStringId(getActivity(), "kakalib_pieces",
							2131165193));
				} else {
					product_online_price_hint.setVisibility(View.GONE);
				}
			}
		} else {
			product_online_price_hint.setVisibility(View.GONE);
		}

		final TextView price = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(), "product_online_price",
				R.id.start_page_view_scroll_view_item_tag_key));
		// Exact zero hides the whole online container, leaving the price text as the layout
		// defines it.
		if (online_price == 0) {
			dialogView.findViewById(
					ResourceUtil.getViewId(getActivity(), "onlinepricecontainer", R.id.start_page_view_item_tag_key)).setVisibility(
					View.GONE);
		} else {
			price.setText("￥" + online_price);
		}

		final ImageView imageView = (ImageView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"product_loadingImageView", R.id.grid_view_data_tag_key));
		final String goodsImg = product.getImageUrl();
		if (goodsImg != null && this.imageLoader != null) {
			// Only URLs containing "_60x60.jpg" are rewritten to the "_170x170.jpg" form; other
			// URLs pass unchanged to the loader's method a along with the target view.
			String pic = goodsImg.replace("_60x60.jpg", "_170x170.jpg");
			Logger.info("ProductDialogFragment", "pic is =" + pic);
			this.imageLoader.a(pic, imageView);
		} else {
			imageView.setImageResource(ResourceUtil.getDrawableId(getActivity(), "kakalib_goods_icon",
					R.drawable.add_folder_button));
		}
		final TextView productTitle = (TextView) dialogView.findViewById(ResourceUtil.getViewId(getActivity(),
				"dialog_product_title", R.id.grid_view_hover_animator_tag));
		productTitle.setText(String.valueOf(product.getTitle()));
		return dialogView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Routes root-view clicks to onClick, which forwards them to clickListener when one is
		// set.
		if (view != null)
			view.setOnClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}
}
