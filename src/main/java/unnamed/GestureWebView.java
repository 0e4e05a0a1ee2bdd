/*
 * Extends an auto-hiding-bar web view with gesture handling for one browser tab. Every touch
 * passes through onTouchEvent, which feeds a tap detector and a scale detector before the platform
 * handler. A confirmed tap that did not scroll the page can post a delayed pageScroll call. A long
 * press on a link or image opens the tab's context menu and then consumes move events until the
 * finger lifts. Text-selection state is read by reflection from whichever hidden WebView
 * implementation is present and cached in selectionActive, and child surfaces of one matched class
 * follow this view's visibility.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.opera.android.Disposable;
import com.opera.android.EventDispatcher;
import com.opera.android.browser.webview.AutoBarWebView;
import com.opera.android.browser.webview.WebviewBrowserManager;
import com.opera.android.op.WebReferrerPolicy;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import com.tencent.mtt.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GestureWebView extends AutoBarWebView {
   /**
    * Position of the last ACTION_DOWN, in view pixels. The deferred scroll picks its direction
    * from touchY, and the context-menu hit rect is centered on both coordinates.
    */
   private int touchX;
   private int touchY;
   private final WebviewBrowserView tab;
   private final GestureWebView.ActionBarRunnable actionBarRunnable;
   /**
    * Set on every dispatched event. It is cleared when isInTextSelection records a change or after
    * scheduleBarUpdate replays events, so the reflective selection probe only runs after fresh
    * input.
    */
   private boolean touchDispatched;
   private GestureDetector gestureDetector;
   private ScaleGestureDetector scaleDetector;
   /**
    * Set through abortScroll; while true, canDeferTap returns false and no deferred scroll is
    * posted.
    */
   private boolean suppressTap;
   /**
    * While true, scheduleSingleTap also posts nothing; the long-click listener does not read it.
    */
   private boolean suppressLongPress;
   /**
    * Cached selection state returned by isInTextSelection. A single tap up clears it, and
    * isActionBarReady sets it.
    */
   private boolean selectionActive;
   /**
    * Set once a long press has requested a context menu; ACTION_UP or ACTION_CANCEL clears it.
    * While it is set, move events are consumed.
    */
   private boolean longPressHandled;
   private final Handler hitTestHandler;
   private final Runnable deferredScrollRunnable;
   private final Set<View> flashSurfaces;
   /**
    * Hidden provider object from getLegacyWebViewProvider. It is null below API 16 or when the
    * reflective call fails.
    */
   private Object webViewProvider;
   /**
    * Lazily filled by getContentViewCore and kept for the life of the view.
    */
   private Object contentViewCore;
   /**
    * Disposable holders keyed by interface name. They are disposed and dropped by
    * removeJavascriptInterface and unregisterListener.
    */
   protected final Map<String, Disposable> javascriptInterfaces;

   private GestureWebView(Context context, WebviewBrowserView tab) {
      super(context);
      this.touchX = 0;
      this.selectionActive = false;
      this.longPressHandled = false;
      this.flashSurfaces = new HashSet<>();
      this.actionBarRunnable = new GestureWebView.ActionBarRunnable();
      // Receives the reply to requestFocusNodeHref. The platform fills the message data with "src"
      // and "url" entries for the focused anchor, and the menu then opens with those URLs rather
      // than only the hit result's extra.
      this.hitTestHandler = new Handler() {
         @Override
         public void handleMessage(Message message) {
            HitTestResult result = (HitTestResult)message.obj;
            GestureWebView.this.tab.showContextMenu(new GestureWebView.WebContextTarget(result, message.getData().getString("src"), message.getData().getString("url")));
            GestureWebView.this.longPressHandled = true;
         }
      };
      // Passes true to pageScroll when the tap was in the lower half of the view. For example,
      // with a height of 800 and a touchY of 500, 500 > 400 gives pageScroll(true, false).
      this.deferredScrollRunnable = new Runnable() {
         @Override
         public void run() {
            GestureWebView.this.pageScroll(GestureWebView.this.touchY > GestureWebView.this.getHeight() / 2, false);
         }
      };
      this.javascriptInterfaces = new HashMap<>();
      this.tab = tab;
      // Must run before any touch arrives, because onTouchEvent uses both detectors
      // unconditionally.
      this.initialize(context);
   }

   public static GestureWebView create(Context context, WebviewBrowserView tab) {
      return new GestureWebView(context, tab);
   }

   @Override
   protected boolean canHideBar() {
      // The bar may hide only while the page can still zoom in or out. When neither is possible, a
      // finished pinch posts ScaleEndEvent instead.
      return this.canZoomIn() || this.canZoomOut();
   }

   /**
    * True when the page is on the vendor's domain or one of its subdomains.
    */
   public boolean isVendorDomain() {
      String url = getUrl();
      if (url == null) {
         return false;
      }
      // The host is lowercased, so the match ignores case. The leading dot in the suffix keeps a
      // host such as "notvendor.example" from matching while still accepting "a.vendor.example".
      String host = UrlUtils.getLowerHost(url);
      return host.equals("vendor.example") || host.endsWith(".vendor.example");
   }

   /**
    * True on the browser's own internal pages.
    */
   public boolean isVendorInternalPage() {
      return UrlUtils.isInternalUi(getUrl());
   }

   @Override
   public boolean isForeground() {
      // True only when the current tab's visible view is the tab that owns this web view.
      return SystemUtil.getMainActivity().getTabManager().getCurrentTab().getTabController().getCurrentView() == this.tab;
   }

   @Override
   public boolean isBarLocked() {
      WebviewBrowserManager manager = (WebviewBrowserManager)this.tab.getBrowserManager();
      return manager.isActionBarLocked();
   }

   private void initialize(Context context) {
      this.webViewProvider = this.getLegacyWebViewProvider();
      this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         // Scroll position at finger down. A tap confirmed after the page moved, for example by a
         // fling, schedules nothing.
         private int downScrollY;

         @Override
         public boolean onDown(MotionEvent event) {
            this.downScrollY = GestureWebView.this.getScrollY();
            return super.onDown(event);
         }

         @Override
         public boolean onSingleTapUp(MotionEvent event) {
            GestureWebView.this.selectionActive = false;
            return super.onSingleTapUp(event);
         }

         @Override
         public boolean onSingleTapConfirmed(MotionEvent event) {
            if(GestureWebView.this.getScrollY() == this.downScrollY) {
               GestureWebView.this.scheduleSingleTap();
            }

            return super.onSingleTapConfirmed(event);
         }
      });
      this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override
         public void onScaleEnd(ScaleGestureDetector detector) {
            if(!GestureWebView.this.canHideBar()) {
               EventDispatcher.post(new ScaleEndEvent());
            }

         }
      });
      this.setOnLongClickListener(new OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            // A null hit result leaves the long press to the platform by returning false.
            HitTestResult result = GestureWebView.this.getHitTestResult();
            if(result == null) {
               return false;
            } else {
               // Types 5 and 7 open the menu at once from the hit result. Type 8 first asks for
               // the focused node's href, and the menu opens later in hitTestHandler, though
               // longPressHandled is already set. Other types fall through with no menu.
               switch(result.getType()) {
               case 5:
               case 7:
                  GestureWebView.this.tab.showContextMenu(new GestureWebView.WebContextTarget(result));
                  GestureWebView.this.longPressHandled = true;
                  break;
               case 8:
                  Message message = GestureWebView.this.hitTestHandler.obtainMessage(0, result);
                  GestureWebView.this.requestFocusNodeHref(message);
                  GestureWebView.this.longPressHandled = true;
                  break;
               default:
                  break;
               }

               // Keeps the parent from intercepting the rest of this gesture while the menu is
               // requested.
               if(GestureWebView.this.longPressHandled && GestureWebView.this.getParent() != null) {
                  GestureWebView.this.getParent().requestDisallowInterceptTouchEvent(true);
               }

               return GestureWebView.this.longPressHandled;
            }
         }
      });
   }

   public void abortScroll(boolean suppress) {
      this.suppressTap = suppress;
   }

   public void setSuppressLongPress(boolean suppress) {
      this.suppressLongPress = suppress;
   }

   private boolean canDeferTap() {
      SettingsManager settings = SettingsManager.getInstance();
      // Both the settings toggle for the clicking area and the absence of suppressTap are
      // required.
      return settings.isPagingModeClickingAreaEnabled() && !this.suppressTap;
   }

   private void scheduleSingleTap() {
      if(this.canDeferTap()) {
         if(!this.suppressLongPress) {
            // The 200 ms delay gives cancelOverlayHide a window to remove the runnable before it
            // fires.
            this.postDelayed(this.deferredScrollRunnable, 200L);
         }
      }
   }

   public void cancelOverlayHide() {
      this.removeCallbacks(this.deferredScrollRunnable);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Both detectors see every event first, including the move events that are later consumed
      // during a long press.
      this.gestureDetector.onTouchEvent(event);
      this.scaleDetector.onTouchEvent(event);
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         this.touchX = (int)event.getX();
         this.touchY = (int)event.getY();
         // Whenever the view has back or forward history or is in a text selection, the parent is
         // asked not to intercept this gesture. This call may run the reflective selection probe.
         if(this.canGoForward() || this.canGoBack() || this.isInTextSelection()) {
            if(this.getParent() != null) {
               this.getParent().requestDisallowInterceptTouchEvent(true);
            }
         }
         break;
      // ACTION_UP or ACTION_CANCEL ends the long-press capture.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
         this.longPressHandled = false;
         break;
      case MotionEvent.ACTION_MOVE:
         if(this.longPressHandled) {
            // Returning here keeps the platform handler from seeing moves while the context menu
            // is up.
            return true;
         }
      }

      boolean handled;
      // Any exception from the platform touch handler is reported as an unhandled event (false)
      // instead of propagating.
      try {
         handled = super.onTouchEvent(event);
         return handled;
      } catch (Exception e) {
         handled = false;
         return handled;
      }
   }

   // On API 16-18, replays a scroll callback at the current position shortly afterwards.
   void findViews() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.postDelayed(new Runnable() {
               @Override
               public void run() {
                  // Skipped when the view has been detached during the 100 ms delay.
                  if(GestureWebView.this.getParent() != null) {
                     GestureWebView.this.onScrollChanged(GestureWebView.this.getScrollX(), GestureWebView.this.getScrollY(), GestureWebView.this.getScrollX(), GestureWebView.this.getScrollY());
                  }

               }
            }, 100L);
         }

      }
   }

   /**
    * Reads the private mWebTextView field declared on WebView from the tab's web view and calls a
    * public no-argument TextView method on it. Any failure, such as a missing field or a null text
    * view, yields null.
    */
   private Object invokeTextViewMethod(String methodName) {
      Object value = null;

      try {
         Field textViewField = WebView.class.getDeclaredField("mWebTextView");
         textViewField.setAccessible(true);
         Object textView = textViewField.get(this.tab.getWebView());
         Method method = TextView.class.getMethod(methodName);
         value = method.invoke(textView);
      } catch (Exception e) {
         ;
      }

      return value;
   }

   /**
    * Marks a selection as active. On API 14 and 15 it also calls the hidden selectText method by
    * reflection.
    */
   public void isActionBarReady() {
      this.selectionActive = true;
      if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         ReflectUtils.invokeMethod(this, "selectText", null, new Object[0]);
      }

   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      this.touchDispatched = true;
      return super.dispatchTouchEvent(event);
   }

   /**
    * A missing method, failed call or null result counts as false.
    */
   private static boolean reflectBoolean(Object target, String methodName) {
      Boolean value = (Boolean)ReflectUtils.invokeMethod(target, methodName, null, new Object[0]);
      return value != null && value.booleanValue();
   }

   // Reads the hidden selection state, which lives in a different place for each WebView implementation.
   private boolean isTextSelectMode() {
      boolean notSelecting = false;
      boolean selecting = notSelecting;
      // On API 14 and 15 the flags are read from this object itself. Otherwise they come from the
      // provider for the non-Chromium WebView, or from the content view core for Chromium, where
      // below API 21 hidden methods are called and from API 21 fields are read. In every branch,
      // either of its two flags being set gives true.
      if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         if(!WebViewUtils.chromiumWebView) {
            boolean selectingText = ((Boolean)ReflectUtils.getFieldOrDefault(this.webViewProvider, "mSelectingText", Boolean.valueOf(false))).booleanValue();
            boolean selectionStarted = ((Boolean)ReflectUtils.getFieldOrDefault(this.webViewProvider, "mSelectionStarted", Boolean.valueOf(false))).booleanValue();
            selecting = notSelecting;
            if(selectionStarted) {
               selecting = true;
            } else {
               selecting = notSelecting;
               if(selectingText) {
                  selecting = true;
               }
            }
         } else {
            Object core = this.getContentViewCore();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               if(reflectBoolean(core, "isSelectionHandleShowing")) {
                  selecting = true;
               } else {
                  selecting = notSelecting;
                  if(reflectBoolean(core, "isInsertionHandleShowing")) {
                     selecting = true;
                  }
               }
            } else {
               try {
                  boolean hasSelection = ((Boolean)ReflectUtils.getFieldOrDefault(core, "mHasSelection", Boolean.valueOf(false))).booleanValue();
                  selecting = notSelecting;
                  if(hasSelection) {
                     selecting = true;
                  } else {
                     selecting = notSelecting;
                     if(((Boolean)ReflectUtils.getFieldOrDefault(core, "mHasInsertion", Boolean.valueOf(false))).booleanValue()) {
                        selecting = true;
                     }
                  }
               } catch (AssertionError e) {
                  OpLog.warn("OpWebView", "isTextSelectModeImpl(), caught AssertionError to avoid debug build crash.");
                  selecting = notSelecting;
               }
            }
         }
      } else {
         boolean selectingText = ((Boolean)ReflectUtils.getFieldOrDefault(this, "mSelectingText", Boolean.valueOf(false))).booleanValue();
         boolean selectionStarted = ((Boolean)ReflectUtils.getFieldOrDefault(this, "mSelectionStarted", Boolean.valueOf(false))).booleanValue();
         selecting = notSelecting;
         if(selectionStarted) {
            selecting = true;
         } else {
            selecting = notSelecting;
            if(selectingText) {
               selecting = true;
            }
         }
      }

      return selecting;
   }

   /**
    * The probe runs only after new input. When the result differs from the cache, the cache is
    * updated and touchDispatched is cleared, so the next probe waits for another event. When the
    * result matches, the flag stays set and later calls probe again. For example, a cache of false
    * and a probe of true makes the cache true, clears the flag and returns true.
    */
   public boolean isInTextSelection() {
      if(this.touchDispatched) {
         boolean selecting;
         if(!this.actionModeActive && !this.isTextSelectMode()) {
            selecting = false;
         } else {
            selecting = true;
         }

         if(selecting != this.selectionActive) {
            this.selectionActive = selecting;
            this.touchDispatched = false;
         }
      }

      return this.selectionActive;
   }

   /**
    * Reached through mAwContents on the provider. If the lookup raises AssertionError the cache
    * stays null and the next call retries, so callers may get null.
    */
   private Object getContentViewCore() {
      try {
         if(this.contentViewCore == null) {
            Object awContents = ReflectUtils.getField(this.webViewProvider, "mAwContents");
            Object core = ReflectUtils.getField(awContents, "mContentViewCore");
            this.contentViewCore = core;
         }
      } catch (AssertionError e) {
         e.printStackTrace();
      }

      return this.contentViewCore;
   }

   /**
    * During a selection, replays two synthetic events at the last touch height through
    * dispatchTouchEvent. It then clears the touchDispatched flag that this replay has just set.
    */
   public void scheduleBarUpdate() {
      if(this.isInTextSelection()) {
         this.scrollDownIfPossible(0);
         this.scrollDownIfPossible(1);
         this.touchDispatched = false;
      }

   }

   // Dispatches a synthetic touch event with the given action at the last touch height.
   private void scrollDownIfPossible(int action) {
      long downTime = SystemClock.uptimeMillis();
      long eventTime = SystemClock.uptimeMillis();
      // The x position is fixed at 5. The event is recycled after dispatch because
      // MotionEvent.obtain draws it from a shared pool.
      MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 5.0F, (float)this.touchY, 0);
      this.dispatchTouchEvent(event);
      event.recycle();
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      this.scheduleBarUpdate();
      // After 500 ms the bar is shown again if this tab is in front and scrolled near the top.
      this.postDelayed(this.actionBarRunnable, 500L);
   }

   @Override
   public void addView(View view) {
      // The child is matched by exact class name, so no compile-time link to that class is needed.
      // setZOrderOnTop(false) keeps the surface from drawing above the window. Tracked children
      // later mirror this view's visibility.
      if(view.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
         if(view instanceof SurfaceView) {
            ((SurfaceView)view).setZOrderOnTop(false);
         }

         this.flashSurfaces.add(view);
      }

      super.addView(view);
   }

   @Override
   public void removeView(View view) {
      // Views that were never tracked pass straight to the platform removal.
      if(this.flashSurfaces.contains(view)) {
         this.flashSurfaces.remove(view);
      }

      super.removeView(view);
   }

   @Override
   public void removeAllViews() {
      this.flashSurfaces.clear();
      super.removeAllViews();
   }

   @Override
   public void setVisibility(int visibility) {
      // Tracked surfaces get the new visibility before this view does.
      Iterator<View> iterator = this.flashSurfaces.iterator();

      while(iterator.hasNext()) {
         View surface = iterator.next();
         surface.setVisibility(visibility);
      }

      super.setVisibility(visibility);
   }

   @Override
   public Object getLegacyWebViewProvider() {
      Object provider = null;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         provider = ReflectUtils.invokeMethod(this, "getWebViewProvider", null, new Object[0]);
      }

      return provider;
   }

   private void removeJsInterface(String name) {
      // Unknown names are ignored. A known holder is disposed before its map entry is dropped.
      Disposable holder = this.javascriptInterfaces.get(name);
      if(holder != null) {
         holder.dispose();
         this.javascriptInterfaces.remove(name);
      }

   }

   @Override
   public void removeJavascriptInterface(String name) {
      // The local holder is released first, then the platform removes the bridge.
      this.removeJsInterface(name);
      super.removeJavascriptInterface(name);
   }

   @Override
   public void unregisterListener() {
      // Disposes every holder and empties the map before the inherited unregistration runs.
      Iterator<Disposable> iterator = this.javascriptInterfaces.values().iterator();

      while(iterator.hasNext()) {
         Disposable holder = iterator.next();
         holder.dispose();
      }

      this.javascriptInterfaces.clear();
      super.unregisterListener();
   }

   @Override
   public boolean interceptActionItem(String title) {
      boolean handled = false;
      if(title != null) {
         // Locale.US makes the lowercasing independent of the device locale.
         if(title.toLowerCase(Locale.US).contains(this.getResources().getString(R.string.webview_actionmode_search))) {
            String selection;
            if(WebViewUtils.chromiumWebView) {
               Object core = this.getContentViewCore();
               selection = (String)ReflectUtils.invokeMethod(core, "getSelectedText", null, new Object[0]);
               if(!TextUtils.isEmpty(selection)) {
                  ReflectUtils.invokeMethod(core, "hideSelectActionBar", null, new Object[0]);
               }
            } else if(!WebViewUtils.isLegacyApi) {
               selection = (String)ReflectUtils.invokeMethod(this.webViewProvider, "getSelection", null, new Object[0]);
               if(!TextUtils.isEmpty(selection)) {
                  ReflectUtils.invokeMethod(this.webViewProvider, "clearActionModes", null, new Object[0]);
               }
            } else {
               selection = (String)ReflectUtils.invokeMethod(this, "getSelection", null, new Object[0]);
               if(!TextUtils.isEmpty(selection)) {
                  ReflectUtils.invokeMethod(this, "selectionDone", null, new Object[0]);
               }
            }

            if(!TextUtils.isEmpty(selection)) {
               EventDispatcher.post(new OpenUrlRequest(selection));
               handled = true;
            }
         }
      }

      return handled;
   }

   /**
    * Shows the bar only for the foreground tab, when it is scrolled less than one bar height from
    * the top and fullscreen is off. For example, with a 56 px bar, a scrollY of 30 shows it and
    * 100 does not.
    */
   class ActionBarRunnable implements Runnable {
      private ActionBarRunnable() {
      }

      @Override
      public void run() {
         if(GestureWebView.this.isForeground()) {
            if(GestureWebView.this.getScrollY() < GestureWebView.this.getResources().getDimensionPixelSize(R.dimen.action_bar_height) && !SettingsManager.getInstance().isFullscreen()) {
               SystemUtil.getMainActivity().getOperaActionBar().showBar();
            }
         }

      }
   }

   /**
    * Context-menu target built from a long-press hit result. Its kind comes from the hit type, its
    * URLs from the href reply or the hit extra, and its anchor from the last touch point.
    */
   class WebContextTarget implements HitTestContext {
      private final HitTestResult hitResult;
      private final String src;
      private final String url;
      private final int hitType;
      private final Rect hitRect;

      public WebContextTarget(HitTestResult result) {
         this(result, (String)null, (String)null);
      }

      public WebContextTarget(HitTestResult result, String src, String url) {
         this.hitResult = result;
         this.src = src;
         this.url = url;
         this.hitRect = new Rect();
         // A 20 by 20 pixel square centered on the touch. A touch at (100, 300) gives left 90, top
         // 290, right 110 and bottom 310.
         this.hitRect.left = GestureWebView.this.touchX - 10;
         this.hitRect.right = GestureWebView.this.touchX + 10;
         this.hitRect.top = GestureWebView.this.touchY - 10;
         this.hitRect.bottom = GestureWebView.this.touchY + 10;
         this.hitType = result.getType();
      }

      @Override
      public boolean isLink() {
         boolean result;
         if(this.hitType != 7) {
            result = false;
            if(this.hitType != 8) {
               return result;
            }
         }

         result = true;
         return result;
      }

      @Override
      public boolean isVideo() {
         return false;
      }

      @Override
      public boolean isImage() {
         boolean result;
         if(this.hitType == 5) {
            result = true;
         } else {
            result = false;
            if(this.hitType == 8) {
               result = true;
            }
         }

         return result;
      }

      @Override
      public boolean isAudio() {
         return false;
      }

      @Override
      public boolean isEditText() {
         boolean result;
         if(this.hitType == 9) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      @Override
      public boolean isPlugin() {
         return false;
      }

      @Override
      public boolean isMailLink() {
         return false;
      }

      @Override
      public boolean isNotEditable() {
         Editable editable = (Editable)GestureWebView.this.invokeTextViewMethod("getEditableText");
         boolean result;
         if(editable == null) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      @Override
      public boolean allowsTextSelection() {
         boolean result = true;
         if(this.hitType == 7) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               result = false;
            }
         } else if(this.hitType == 5 || this.hitType == 8) {
            result = false;
         }

         return result;
      }

      @Override
      public String getLinkText() {
         return null;
      }

      @Override
      public String getSrcUrl() {
         String result;
         if(this.src == null) {
            result = this.hitResult.getExtra();
         } else {
            result = this.src;
         }

         return result;
      }

      @Override
      public WebReferrerPolicy getReferrerPolicy() {
         return null;
      }

      @Override
      public String getReferrerUrl() {
         return null;
      }

      @Override
      public String getLinkUrl() {
         String result = this.getSrcUrl();
         if(this.hitType == 8 && !TextUtils.isEmpty(this.url)) {
            result = this.url;
         }

         return result;
      }

      @Override
      public TabController getController() {
         return GestureWebView.this.tab;
      }

      /** A copy of the hit rect, relative to this web view; the menu offsets it to the screen. */
      @Override
      public Rect getAnchorRect() {
         return new Rect(this.hitRect);
      }

      @Override
      public boolean isPassword() {
         // The WebView's hit test tells neither password fields nor forms apart.
         return false;
      }

      @Override
      public boolean hasSearchableText() {
         return false;
      }

      @Override
      public String getFormUrl() {
         return null;
      }

      @Override
      public Rect getHitRect() {
         return this.hitRect;
      }
   }
}
