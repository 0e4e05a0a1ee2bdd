/*
 * Shows the product found by a barcode scan. It reads a ProductInfo extra under "KEY_OF_PRODUCT"
 * and finishes at once if the extra is absent; otherwise it adds a Product4TaobaoDialogFragment to
 * the product container. Page tracking uses the name "BarcodeProductMsg", which is set before
 * super.onCreate so the create event is reported. A non-empty promo text from PackageUtil reveals
 * the line and message views that onCreate first hides. onResume labels the download button open
 * or download depending on whether a package named in resources is installed.
 */
package com.cyrarex.kakalib;

import android.a.e.f;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrarex.kakalib.data.model.ProductInfo;
import com.cyrarex.kakalib.util.Logger;
import com.cyrarex.kakalib.util.PackageUtil;
import com.cyrarex.kakalib.util.ResourceUtil;
import com.cyrarex.kakalib.views.Product4TaobaoDialogFragment;
import com.drarino.browser.R;

public class KakaLibProductResultActivity extends BaseFragmentActivity {// 商品扫描后触发的页面

	/**
	 * Created in onCreate only when a product is present, handed to the dialog through
	 * setImageLoader, and has f() called in onDestroy; it stays null if the activity finished
	 * early.
	 */
	private f tracker;

	/**
	 * A fragment restored under the tag is reused, and a new one is added only when none exists.
	 * The image loader and click listener are set on both paths, so a restored fragment gets ones
	 * bound to the current activity.
	 */
	private void showProductDialog(ProductInfo productOfKaka) {// 商品的详情的dialog触发

		if (productOfKaka != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Product4TaobaoDialogFragment productDialogFragment = (Product4TaobaoDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("KEY_OF_PRODUCT");
			boolean restored = productDialogFragment != null;
			if (!restored) {
				productDialogFragment = Product4TaobaoDialogFragment
						.newInstance(productOfKaka);// 商品的dialog
			}
			productDialogFragment.setImageLoader(getTracker());
			productDialogFragment
					.setClickListener(new ProductDialogListener(
							KakaLibProductResultActivity.this, productOfKaka));
			if (!restored) {
				ft.add(ResourceUtil.getId(this, "containerOfProductMsg", R.id.video_ui_background_stub),
						productDialogFragment, "KEY_OF_PRODUCT");
				ft.commit();
			}
		}
	}

	/**
	 * Any exception while finding or updating the views is swallowed, which leaves them hidden.
	 */
	private void showServerMessage() {// 弹出“火眼”提示

		String tip = PackageUtil.getPromoText(this);
		Logger.debug("KakaLibProductResultActivity", "系统当前宣传文案" + tip);
		if (!TextUtils.isEmpty(tip)) {
			try {
				findViewById(ResourceUtil.getId(this, "viewHuoyanLine2", R.id.legacy_bookmarks_title))
						.setVisibility(View.VISIBLE);
				findViewById(
						ResourceUtil.getId(this, "textViewMsgFromKakaServer", R.id.top_fragment_container))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(
						ResourceUtil.getId(this, "textViewMsgFromKakaServer", R.id.top_fragment_container)))
						.setText(tip);
			} catch (Exception e) {
			}
		}
	}

	public f getTracker() {
		return tracker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so that BaseFragmentActivity reports the create under
		// this name.
		setPageName("BarcodeProductMsg");
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "kakalib_product_result_activity",
				R.layout.bookmark_history_popup));
		ProductInfo productOfKaka = (ProductInfo) getIntent()
				.getSerializableExtra("KEY_OF_PRODUCT");// 获取商品的相关参数
		if (productOfKaka == null) {
			finish();
		} else {
			tracker = new f(this.getClass().getName(),
					getApplication(),
					1,
					0);
			showProductDialog(productOfKaka);
			// Both views are hidden first, so they appear only when showServerMessage finds a
			// non-empty tip.
			findViewById(ResourceUtil.getId(this, "viewHuoyanLine2", R.id.legacy_bookmarks_title))
					.setVisibility(View.GONE);
			findViewById(
					ResourceUtil.getId(this, "textViewMsgFromKakaServer", R.id.top_fragment_container))
					.setVisibility(View.GONE);
			showServerMessage();// 弹出“火眼”提示
		}
	}

	@Override
	protected void onDestroy() {
		Logger.info("KakaLibProductResultActivity", "------onDestroy");
		super.onDestroy();
		// Null-checked because the tracker is never created when the product extra is missing.
		if (getTracker() != null) {
			getTracker().f();
		}
	}

	@Override
	protected void onResume() {
        // The button text and listener are refreshed on every resume, so installing or removing
        // the package while away updates the label; DownloadClickListener receives the same
        // installed flag.
        Button button = (Button) findViewById(ResourceUtil.getId(this, "buttonDownloadHuoyan", R.id.legacy_bookmarks_menu_button));
        boolean packageInstalled = PackageUtil.isPackageInstalled(this, getString(ResourceUtil.getStringId(this, "kakalib_kaka_package_name", 2131165185)));
        if (packageInstalled) {
            button.setText(ResourceUtil.getStringId(this, "kakalib_huoyan_ad_open", 2131165204));
        } else {
            button.setText(ResourceUtil.getStringId(this, "kakalib_huoyan_ad_download", 2131165205));
        }
        button.setOnClickListener(new DownloadClickListener(this, packageInstalled));
        super.onResume();
	}
}
