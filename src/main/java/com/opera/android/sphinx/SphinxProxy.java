/*
 * Runs web games through the external SPHINX runtime. URL and shortcut requests become messages to
 * a main-thread handler, which needs init2 to have supplied a context and tab manager first. When
 * launch finds no runtime, it stores the URL and installs the plugin; after installation and the
 * next main-activity resume, the URL is queued again. On Samsung Android 2.3 devices a settings
 * flag stays active from launch until the next browser resume.
 */
package com.opera.android.sphinx;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.ActivityStatusListener;
import com.opera.android.BrowserResumeEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.plugin.ApkPluginImpl;
import com.opera.android.plugin.Plugin;
import com.opera.android.plugin.PluginCreator;
import com.opera.android.plugin.PluginManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.spx.Shell;
import unnamed.FavoriteManager;
import unnamed.TabManager;
import com.drarino.browser.R;

/**
 * FARM插件之SPINX部分的代理（单实例）
 */
public class SphinxProxy implements ActivityStatusListener, PluginManager.PluginInstallListener {
	
	private static SphinxProxy instance = null;
	
	Context context = null;
	TabManager tabManager = null;
	/**
	 * Holds the URL waiting for the runtime install; launch sets it, and it is cleared once
	 * re-queued.
	 */
	String pendingUrl = null;
	/**
	 * True between a launch that turned on the Samsung workaround and the next browser resume.
	 */
	boolean resumePending = false;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			assert context != null && tabManager != null;
			// 1：添加快捷方式；2：启动SPHINX并打开URL
			switch (message.what) {
			  case 1:
			  {
				addShortcut((ShortcutMessage)message.obj);
				break;
			  }
			  case 2:
			  {
				launch((String)message.obj);
				break;
			  }
			  default:
			  {
				break;
			  }
			}
		}
	};
	
	private SphinxProxy() {}

	public static SphinxProxy getInstance() {
		if (null == instance) {
			instance = new SphinxProxy();
		}
		return instance;
	}

	public static boolean isH5Game(String uri) {
		return !TextUtils.isEmpty(uri) &&
				"h5game.portal.example".equalsIgnoreCase(Uri.parse(uri).getHost());
	}
	
	/*
	 * 检查当前设备是否支持SPINX
	 * Android 2.3+<br>
	 * CPU架构版本不低于7
	 */
	public static boolean isSupported() {
		// The same device test decides whether createPluginCreator offers a plugin at all.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && 7 <= DeviceInfoUtils.getCpuArchVersion());
	}
	
	private void addShortcut(ShortcutMessage message) {
		String url = tabManager.getCurrentTab().getUrl();
		// Shortcuts requested while the current tab's URL is not a Drarino host are dropped
		// without notice.
		if (DrarinoUrlUtils.isDrarinoHost(url)) {
			addFavorite(message.title, message.url);
			
			String title = message.title + " " + context.getResources().getString(R.string.tooltip_added_to_speed_dial);
			OpThemedToast.makeText(context, title, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static PluginCreator createPluginCreator() {
		return new PluginCreator() {
			
			@Override
			public Plugin create() {
				// Stays null on unsupported devices, so the creator yields no plugin there.
				ApkPluginImpl apkPlugin = null;
				
				if (DeviceInfoUtils.getCpuArchVersion() >= 7 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					final Context context = SystemUtil.getAppContext();
					
					apkPlugin = new ApkPluginImpl(Shell.getRuntimePkgName());
					apkPlugin.setDownloadUrl("http://plugins1.browser.portal.example/apkv8/SphinxRuntime.apk");
					apkPlugin.setTitle(context.getString(R.string.sphinx_plugin_name));
					apkPlugin.setStatus(context.getString(R.string.sphinx_plugin_download_message));
					apkPlugin.setDescription(context.getString(R.string.sphinx_plugin_description));
					apkPlugin.setAction(context.getString(R.string.sphinx_plugin_entry_point), new Runnable() {
						@Override
						public void run() {
							// The entry action opens the portal page in a new foreground tab.
							EventDispatcher.post(new BrowserGotoOperation(
									"http://s.portal.example/1822",
									Browser.UrlOrigin.UiLink,
									BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND));
						}
					});
					apkPlugin.setIcon(R.drawable.sphinx_logo);
					apkPlugin.setRemoveAction(new Runnable() {
						@Override
						public void run() {
							// Removing the plugin clears the runtime's cache through the Shell.
							Shell.getInstance().clearCache(context);
						}
					});
				}
				
				return apkPlugin;
			}
		};
	}
	
	/**
	 * 将URL加入收藏（若尚未存在）
	 */
	private void addFavorite(String title, String url) {
		// Looks the URL up first so the same URL is not added twice.
		if (FavoriteManager.getInstance().findByUrl(url) == null) {
			FavoriteManager.getInstance().addFavorite(title, url, null);
		}
	}
	
	/**
	 * 计算是否需要针对三星Android 2.3设备的Workaround
	 */
	private static boolean needsSamsungWorkaround() {
		// All three conditions must hold: the workaround is not suppressed in settings, the
		// manufacturer is "samsung" in any case, and the API level is 9 or 10.
		final boolean workaround =
			!SettingsManager.getInstance().isSamsungWorkaroundSuppressed()
			&& "samsung".equalsIgnoreCase(DeviceInfoUtils.getManufacturer())
			&& (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1);
		return workaround;
	}

	final void launch(String url) {
		if (!DrarinoUtils.isPackageInstalled(context, Shell.getRuntimePkgName())) {
			// 运行时未安装：先记下URL，安装完成后再启动
			pendingUrl = url;
			PluginManager.getInstance().installPluginByName(Shell.getRuntimePkgName(), this);
		} else {
			// 首次启动时将游戏入口加入快速拨号
			if (!SettingsManager.getInstance().getBoolean("ge_spdl_added")) {
				// The flag is saved before adding, so later launches skip this step even if the
				// favorite was removed.
				SettingsManager.getInstance().putBoolean("ge_spdl_added", true);
				addFavorite(context.getString(R.string.sphinx_speeddial_portal_title),
						"http://redir.portal.example/click.php?id=17206");
			}
			// The workaround stays active until ResumeHandler sees the next browser resume event.
			if (needsSamsungWorkaround()) {
				SettingsManager.getInstance().setSamsungWorkaroundActive(true);
				resumePending = true;
				EventDispatcher.register(new ResumeHandler(this));
			}
			// init receives the app's package name plus ".intent.action.START_SPHINX_SERVICE" as
			// the action string, and start then opens the URL.
			Shell.getInstance().init(context, context.getPackageName() + ".intent.action.START_SPHINX_SERVICE");
			Shell.getInstance().start(url, 0);
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
	}


	@Override
	public void onActivityResumed(Activity activity) {
		((OperaMainActivity)activity).removeStatusListener(this);
		if (!TextUtils.isEmpty(pendingUrl)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// queueUrl captures the current value in its message, so clearing pendingUrl
					// next does not lose it, and the repeated launch can take the installed
					// branch.
					SphinxProxy.getInstance().queueUrl(pendingUrl);
					pendingUrl = null;
				}
			});
		}
	}


	/**
	 * Must run before any queued message is handled, because handleMessage and its callees use
	 * both fields.
	 */
	public void init2(Context context, TabManager tabManager) {
		this.context = context;
		this.tabManager = tabManager;
	}


	@Override
	public void onInstalled(String pluginName) {
		// Installs of other plugins, or of the runtime with nothing pending, are ignored.
		if (Shell.getRuntimePkgName().equals(pluginName) && !TextUtils.isEmpty(pendingUrl)) {
			// Waits for the next resume of the main activity before retrying the launch.
			SystemUtil.getMainActivity().addStatusListener(this);
		}
	}

	public void queueShortcut(String title, String url) {
		Object shortcut = new ShortcutMessage(title, url);
		// Posted to the main looper, so the shortcut is added on the UI thread after the current
		// work finishes.
		Message.obtain(handler, 1, shortcut).sendToTarget();
	}

	public void queueUrl(String url) {
		Message.obtain(handler, 2, url).sendToTarget();
	}

	static class ResumeHandler {
	     final SphinxProxy proxy;

	     /**
	      * Unregisters itself first, so it acts on one resume only.
	      */
	     public void onBrowserResume(BrowserResumeEvent bre) {
	      EventDispatcher.unregister(this);
	      // A second handler from a repeated launch finds the flag already cleared and only
	      // unregisters.
	      if (proxy.resumePending) {
	          proxy.resumePending = false;
	          SettingsManager.getInstance().setSamsungWorkaroundActive(false);
	      }
	     }

	     ResumeHandler(SphinxProxy sphinxproxy) {
	      super();
	      proxy = sphinxproxy;
	     }

	}

	/**
	 * 用于存储快捷方式在消息体中进行发送
	 */
	static class ShortcutMessage {
	     String title;
	     String url;

	     public ShortcutMessage(String title, String url) {
	       super();
	       this.title = title;
	       this.url = url;
	     }

	}
}
