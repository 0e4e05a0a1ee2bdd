/*
 * Runs a camera scan screen for QR codes and barcodes and routes each decoded result. onCreate
 * sets up request, device and storage singletons, then builds a ScanFlow and registers a
 * preview-decode config on the capture fragment. Static helpers that take the activity as an
 * argument handle the results: handleUrl opens a matching URL in OperaMainActivity, handleBarcode
 * either forwards type-0 data there or shows a ProductResultFragment, and reportSuccess records a
 * statistic. A static finishing flag, set by markFinishing and cleared in onCreate, onPause and on
 * teardown, governs back keys, touch consumption, onBackPressed and stopAndFinish.
 */
package com.opera.android.barcode;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.kakalib.OperaCaptureCodeFragment;
import com.opera.android.OperaMainActivity;
import com.opera.android.R;

import unnamed.ApiConfig;
import unnamed.ApiRequestManager;
import unnamed.AppContextHolder;
import unnamed.BarcodeExitEvent;
import unnamed.BarcodeStartOrigin;
import com.cyrarex.kakalib.BaseFragmentActivity;
import unnamed.CameraFacingCallback;
import unnamed.ClientRegistry;
import unnamed.ContextStore;
import unnamed.DeviceInfo;
import unnamed.DeviceUtils;
import com.opera.android.EventDispatcher;
import unnamed.FragmentEdit;
import unnamed.FragmentRegistry;
import unnamed.LibLog;
import unnamed.LookupResult;
import unnamed.NewsClickEvent;
import unnamed.NewsSource;
import unnamed.PreviewDecodeFlowConfig;
import unnamed.ProductResultFragment;
import unnamed.ScanCallback;
import unnamed.ScanFlow;
import unnamed.ScanFlowConfig;
import unnamed.ScannerState;
import unnamed.Stats;
import unnamed.StatsCategory;
import unnamed.StatsEvent;
import unnamed.StoreHolder;
import unnamed.StoreHolders;
import unnamed.UrlPrefixes;

public class BarcodeActivity extends BaseFragmentActivity {
   /**
    * Static, so every instance shares it; true means a close request may go ahead, and
    * stopAndFinish and onBackPressed set it back to false after acting.
    */
   private static boolean             finishing        = false;
   private OperaCaptureCodeFragment   captureFragment=null;
   private BarcodeStartOrigin         startOrigin;

   /**
    * Holds the last value given to setBarcodeResult; handleBarcode passes it on as the
    * barcode_result extra.
    */
   private String                     barcodeResult    = "";
   public ScanFlow   scanFlow;
   /**
    * Read from the page_id extra and handed back unchanged to OperaMainActivity along with barcode
    * results.
    */
   private String                     pageId           = null;

   /**
    * Does not call super, so nothing, fragment state included, is written to outState.
    */
   protected void onSaveInstanceState(Bundle outState) {
   }

   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate(savedInstanceState);
      // Because the flag is static it may still be true from an earlier instance, so it is cleared
      // here.
      finishing = false;

      ScannerState.started = true;

      setContentView(R.layout.activity_page_qr_barcode);
      getWindow().setBackgroundDrawable(null);

      // The fragment comes from the layout just inflated, so setContentView has to run first.
      captureFragment=(OperaCaptureCodeFragment) fragments.findById(R.id.barcode_capture_fragment);
      captureFragment.changeCameraFacingCallback=new CameraFacingCallback();
   
      // Has to run before the title and footer text below are chosen from startOrigin.
      readIntent(getIntent());
      ApiConfig.ensureInstance();
      ApiConfig.channelId = "YOUR_CHANNEL_ID";
      ApiConfig.appSecret = "YOUR_APP_SECRET";
      Application applicationContext = (Application) getApplicationContext();
      ApiConfig.ensureInstance();
      ApiConfig.context = applicationContext;
      ApiConfig.apiUrl = "http://api.m.taobao.com/rest/api3.do?";
      ApiConfig.appKey = "YOUR_APP_KEY";
      DeviceInfo.primaryId = DeviceUtils.readPrimaryId(applicationContext);
      DeviceInfo.secondaryId = DeviceUtils.readSecondaryId(applicationContext);
      ApiRequestManager requestManager = ApiRequestManager.getInstance();
      LibLog.debug("ApiRequestMgr init");
      requestManager.context = applicationContext;
      // Any exception is printed and setup carries on; the request manager then gets no
      // connectivity updates.
      try {
         // follow connectivity changes to update the request manager
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         applicationContext.registerReceiver(requestManager.connectivityReceiver, filter);
         // Reached only if registerReceiver returns normally; if it throws, neither this flag nor
         // checkNetwork runs.
         requestManager.receiverRegistered = true;
         requestManager.checkNetwork();
      } catch (Exception e) {
         e.printStackTrace();
      }
      StoreHolder storeHolder = StoreHolders.get();
      storeHolder.store = new ContextStore(applicationContext);
      AppContextHolder.init(applicationContext);
      ClientRegistry.getInstance().init(applicationContext, "HuoYanAndroid", "http");
      // Depends on the capture fragment looked up above; it also starts the preview decode flow.
      initScanFlow();
      
      findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // When executePending returns true the tap ends here; otherwise it acts as back, which
            // closes the screen only while finishing is set.
            if (fragments.executePending()) {
               return;
            }
            BarcodeActivity.this.onBackPressed();
         }
      });

      // The browser's QR button, shortcut and address-bar origins choose the barcode strings; any
      // other origin chooses the alternate string resources.
      boolean launchedFromBrowser = (this.startOrigin == BarcodeStartOrigin.QRButton)
              || (this.startOrigin == BarcodeStartOrigin.ShortCut)
              || (this.startOrigin == BarcodeStartOrigin.OmniBar);
      
      TextView title = (TextView) findViewById(R.id.title);
      title.setText(launchedFromBrowser ? R.string.barcode_title : R.string.etao_title);
      
      // The same fragment as captureFragment; its root view holds the footer controls.
      View footer = ((OperaCaptureCodeFragment) fragments.findById(R.id.barcode_capture_fragment))
              .mView;
      View intro_image = footer.findViewById(R.id.introduction);
      View navigate_image = footer.findViewById(R.id.navigation);
      intro_image.setVisibility(View.GONE);
      navigate_image.setVisibility(View.GONE);
      TextView navigate_text = (TextView) footer
              .findViewById(R.id.navigation_text);
      navigate_text.setText( launchedFromBrowser ? R.string.barcode_navigation : R.string.etao_navigation);
      View navigate_button = footer
              .findViewById(R.id.navigation_button);
      navigate_button.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Posts an exit event and a news-click event for a fixed external URL, then tries to
            // close; stopAndFinish does nothing unless finishing is already set.
            if (!fragments.executePending()) {
               EventDispatcher.post(new BarcodeExitEvent());
               String url="http://m.taobao.com/channel/act/etao/etaohuoyan.html?ttid=12ewm392";
               EventDispatcher.post(new NewsClickEvent(url, NewsSource.External));
               stopAndFinish();
            }
         }
      });
   }

   private void readIntent(Intent intent) {
      if(intent!=null){
         this.pageId = intent.getStringExtra("page_id");
         // When the extra is missing this falls back to the QRButton ordinal; the value is used as
         // an index into BarcodeStartOrigin.values().
         int tmp = intent.getIntExtra("start_origin", BarcodeStartOrigin.QRButton.ordinal());
         startOrigin=BarcodeStartOrigin.values()[tmp];
      }
   }

   protected void onNewIntent(Intent intent) {
      // Refreshes pageId and startOrigin, but the title and footer text set in onCreate are not
      // chosen again.
      readIntent(intent);
      super.onNewIntent(intent);
   }

   /**
    * The callback goes onto the config, the config is added to the flow and started, the flow
    * becomes the fragment's scanDecoder, and pending fragment transactions are then run.
    */
   private void initScanFlow() {
      OperaCaptureCodeFragment fragment=(OperaCaptureCodeFragment) fragments.findById(R.id.barcode_capture_fragment);
      
      scanFlow =new ScanFlow(fragment,this);

      ScanCallback callback = new ScanCallback(this,scanFlow,this);
      
      ScanFlowConfig flowCfg = new PreviewDecodeFlowConfig(
              "FLOW_NAME_PREVIEW_DECODE_QR_AND_BARCODE", scanFlow);
      
      flowCfg.callback=callback;
      scanFlow.addFlow(flowCfg);
      scanFlow.startFlow(flowCfg); 
      fragment.scanDecoder=scanFlow;
      fragments.executePending();
   }

   /**
    * Stores result on the given activity and returns it unchanged, so a caller can assign and use
    * it in one expression.
    */
   public static String setBarcodeResult(BarcodeActivity barcodeActivity, String result) {
      barcodeActivity.barcodeResult = result;
      return result;
   }

   public static void handleResult(BarcodeActivity barcodeActivity,LookupResult result) {
      barcodeActivity.onLookupResult(result);
   }

   /**
    * Removes any shown REQUEST_PRODUCT fragment and executes that removal before a new result
    * fragment is shown on the UI thread under the same tag.
    */
   private void onLookupResult(final LookupResult result) {
      FragmentRegistry manager = fragments;
      FragmentEdit transaction = manager.beginEdit();
      Fragment use_product = manager.findByTag("REQUEST_PRODUCT");
      if (use_product != null) {
         transaction.remove(use_product);
         transaction.commit();
      }
      manager.executePending();
      runOnUiThread(new Runnable() {
         public final void run() {
            new ProductResultFragment(result).show(fragments, "REQUEST_PRODUCT");
         }
      });
      // Types 1 and 5 are never counted as scan successes; every other type is counted when its
      // content is non-empty.
      if (result.type != 1
              && result.type != 5)
         reportScanSuccess(result.content);
   }

   private void startMainActivity(Intent intent) {
      intent.setClass(this.getBaseContext(), OperaMainActivity.class);
      startActivity(intent);
   }

   public static boolean markFinishing() {
      finishing = true;
      return true;
   }

   /**
    * Returns false and does nothing for null or empty data. Parsed type 0 sends pageId, the stored
    * barcodeResult and the raw JSON to OperaMainActivity and tries to close; every other type
    * shows a product result on this screen.
    */
   public static boolean handleBarcode(BarcodeActivity barcodeActivity,
           String data) {
      boolean hasResult = !TextUtils.isEmpty(data);
      if (hasResult) {
         LookupResult item = LookupResult.parse(data);
         if (item.type == 0) {
            Intent intent = new Intent();
            intent.putExtra("page_id", barcodeActivity.pageId);
            intent.putExtra("barcode_result", barcodeActivity.barcodeResult);
            intent.putExtra("barcode_json", data);
            barcodeActivity.startMainActivity(intent);
            barcodeActivity.stopAndFinish();
         } else {
            barcodeActivity.onLookupResult(item);
         }
      }
      return hasResult;
   }

   /**
    * Runs only after markFinishing: it stops the flow, clears the flag and the camera-facing
    * callback, drops the fragment reference and finishes. Without the flag the call does nothing.
    */
   final void stopAndFinish() {
      if (finishing) {
         scanFlow.stop();
         finishing = false;
         captureFragment.changeCameraFacingCallback=null;
         captureFragment=null;
         this.finish();
      }
   }

   public static void reportSuccess(String data) {
      reportScanSuccess(data);
   }

   /**
    * Tests data against each UrlPrefixes.supported entry in order and stops at the first match,
    * leaving hasUrl true; if data starts with the second prefix, the loop ends with i at 1.
    */
   public static boolean handleUrl(BarcodeActivity barcodeActivity, String data) {
      boolean hasUrl = false;
      if (!TextUtils.isEmpty(data)) {
         String[] supportedUrl = UrlPrefixes.supported;
         int i = 0,len=supportedUrl.length;
         while ( i < len
                 && !(hasUrl = data.startsWith(supportedUrl[i]))) {
            i++;
         }
      }
      if (hasUrl) {
         // Opens the URL in OperaMainActivity without a new tab, then tries to close this screen.
         Intent intent = new Intent();
         intent.setData(Uri.parse(data));
         intent.putExtra("openurl_newtab", false);
         intent.putExtra("qrcode_url", data);
         barcodeActivity.startMainActivity(intent);
         barcodeActivity.stopAndFinish();
      }
      return hasUrl;
   }

   /**
    * Only data that is neither null nor empty is counted, and the data itself is not passed to
    * Stats.
    */
   private static void reportScanSuccess(String data) {
      if (!TextUtils.isEmpty(data)) {
         Stats.report(StatsCategory.UI,
                 StatsEvent.SCAN_RESULT_SUCCESS.code);
      }
   }

   public boolean dispatchKeyEvent(KeyEvent event) {
      // The back key is consumed until the finishing flag is set.
      if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (!finishing)) {
         return true;
      }
      return super.dispatchKeyEvent(event);
   }

   /**
    * Returns true whenever finishing is false, so touches count as consumed even when no view
    * handled them.
    */
   public boolean dispatchTouchEvent(MotionEvent event) {
      return (super.dispatchTouchEvent(event)) || (!finishing);
   }

   /**
    * Does the same teardown as stopAndFinish but ends with the default back behaviour; while
    * finishing is false a back press is ignored.
    */
   public void onBackPressed() {
      if (finishing) {
         scanFlow.stop();
         finishing = false;
         captureFragment.changeCameraFacingCallback = null;
         captureFragment = null;
         super.onBackPressed();
      }
      return;
   }

   public void onPause() {
      // Because the flag is cleared on pause, a markFinishing call made before pausing no longer
      // lets the screen close after it resumes.
      finishing = false;
      super.onPause();
   }
}
