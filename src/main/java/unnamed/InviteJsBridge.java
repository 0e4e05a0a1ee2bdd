/*
 * Methods that a page in the WebView can call from JavaScript. Calls that return data answer
 * directly on the calling thread. Calls that touch the UI, open screens or post events hand a
 * Runnable to a main-thread Handler, because the WebView runs @JavascriptInterface methods off the
 * main thread. anchorView is the WebView whose URL getUserInfo checks and the view that the share
 * popup is anchored to.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与邀请用户页面相关的Java & Javascript 交互类
 *
 */
class InviteJsBridge extends JsInterface {
    private static final String TAG = InviteJsBridge.class.getSimpleName();
    /**
     * Shared by all instances and bound to the main looper, so posted Runnables run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JsHost host;
    private View anchorView;

    InviteJsBridge(JsHost host, View anchorView) {
        this.host = host;
        this.anchorView = anchorView;
    }

    @JavascriptInterface
    public boolean isNetworkConnected() {
        // Answers synchronously, so the page gets the result as the call's return value.
        return DeviceInfoUtils.isConnected(SystemUtil.getContext());
    }
    
    @JavascriptInterface
    public boolean isNightMode() {
        return SettingsManager.getInstance().isNightMode();
    }
    
    @JavascriptInterface
    public String getUserInfo() {
    	// The cast requires anchorView to be a WebView. String.valueOf turns a null URL into the
    	// text "null", so the parse never receives null.
    	Uri uri = Uri.parse(String.valueOf(((WebView) anchorView).getUrl()));
    	// Device and session data is returned only when the page's current URL is plain http on
    	// one fixed host; any other scheme or host gets an empty string.
    	if (!"http".equalsIgnoreCase(uri.getScheme()) || !"wzw.tasks.example".equalsIgnoreCase(uri.getHost())) {
    		return "";
    	}
    	JSONObject jsonInfo = null;
    	try {
			jsonInfo = new JSONObject();
			// The timestamp is in epoch seconds and the nonce is a new random UUID, so each call
			// carries a new nonce.
			jsonInfo.put("X-Security-Timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
			jsonInfo.put("X-Security-Nonce", UUID.randomUUID().toString());
			jsonInfo.put("X-Security-Token", UserCenterManager.getInstance().getSessionToken());
			jsonInfo.put("X-Security-Device-Id", DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext()));
			jsonInfo.put("X-Security-IMEI-Id", DeviceInfoUtils.getImei2(SystemUtil.getContext()));
			jsonInfo.put("X-Security-ANDROID-Id", DeviceInfoUtils.getAndroidId(SystemUtil.getContext()));
			jsonInfo.put("X-Security-MAC", DeviceInfoUtils.getMacAddress2(SystemUtil.getContext()));
			jsonInfo.put("X-Security-VERSIONNAME", DeviceInfoUtils.getAppVersionName(SystemUtil.getContext()));
			jsonInfo.put("X-Security-OS_MODEL", DeviceInfoUtils.getDeviceModel());
			jsonInfo.put("X-Security-OS_BRANDING", DeviceInfoUtils.getBranding(SystemUtil.getContext()));
			jsonInfo.put("X-Security-Source", "YOUR_SOURCE_ID");
			jsonInfo.put("X-Package-Name", SystemUtil.getContext().getPackageName());
			jsonInfo.put("X-Channel", DeviceInfoUtils.getCid2(SystemUtil.getContext()));
			jsonInfo.put("X-Branding", DeviceInfoUtils.getBranding(SystemUtil.getContext()));
			jsonInfo.put("X-Campaign", DeviceInfoUtils.getCampaign(SystemUtil.getContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jsonInfo.toString();
    }
    
    @JavascriptInterface
    public void socialShare(final String title, final String text, final String url) {
        // A null url drops the request with no reply to the page; title and text may still be
        // null.
        if (url != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventDispatcher.post(new ShareEvent(title, text, url));
                }
            });
    }

    @JavascriptInterface
    public void inviteFriend(final String title, final String text, final String url) {
        if (url != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The popup is built inside the posted Runnable because inflating views and
                    // showing a PopupWindow must happen on the main thread.
                    showShareDialog(title, text, url);
                }
            });
    }
    
    @JavascriptInterface
    public void writeInviteCode() {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			final InviteCodeFragment inviteCodeFragment = new InviteCodeFragment();
				// Opens the invite-code screen by posting an add event for a new
				// InviteCodeFragment; withdrawcash below does the same for WithdrawFragment.
				inviteCodeFragment.postAddEvent();
    		}

    	});
    }
    
    @JavascriptInterface
    public void withdrawcash() {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			final WithdrawFragment withdrawFragment = new WithdrawFragment();
    			withdrawFragment.postAddEvent();
    		}

    	});
    }

    @JavascriptInterface
    public void readArticle(final String url) {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			EventDispatcher.post(new TextEvent2(url));
    		}

    	});
    }
    
    @JavascriptInterface
    public void searchPage() {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			EventDispatcher.post(new SearchPageEvent());
    		}
    	});
    }
    
    @JavascriptInterface
    public void login() {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// Opens the login screen at its LOGIN step.
    			new UserCenterLoginFragment(UserCenterLoginFragment.LoginStep.LOGIN).postAddEvent();
    		}
    	});
    }
    
    @JavascriptInterface
    public void signSuccessed(final int reward) {
    	mainHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// Shows the reward dialog with the amount the page gave, then posts CheckinEvent
    			// so other listeners learn of the check-in.
    			new NewUserRewardDialog(SystemUtil.getActivity()).setRewardAmount(reward).show();
    			EventDispatcher.post(new CheckinEvent());
    		}
    	});
    }
    
    @JavascriptInterface
    public String affordInviteCode() {
    	return UserCenterManager.getInstance().getGender();
    }
    
    @JavascriptInterface
    public void copyInviteCode(final String inviteCode) {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final ClipboardManager cm = (ClipboardManager) SystemUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
					
					@Override
					public void onPrimaryClipChanged() {
						cm.removePrimaryClipChangedListener(this);
						Toast.makeText(SystemUtil.getContext(), "已复制至剪切板", Toast.LENGTH_SHORT).show();
					}
				};
				// The listener is added before the clip is set so that it catches this change. It
				// removes itself on the first change, so the toast appears once per copy.
				cm.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
				// The code serves as both the clip's label and its text.
				ClipData clipData = ClipData.newPlainText(inviteCode, inviteCode);
				cm.setPrimaryClip(clipData);
			}
		});
    }
    
    @JavascriptInterface
    public void playVideo() {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Shows a rewarded ad of the TASK type through AdRewardManager.
				AdRewardManager.getInstance().showReward(AdRewardManager.RewardType.TASK);
			}
		});
    }
    
    private void showShareDialog(String title, String text, final String url) {
        View contentView = LayoutInflater.from(SystemUtil.getContext()).inflate(R.layout.share_pop, null, false);
        // The popup fills the screen and is focusable, so it takes touches until it is dismissed.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setOutsideTouchable(true);
        final Bundle shareBundle = new Bundle();
        shareBundle.putString("title", title);
        shareBundle.putString("text", text);
        shareBundle.putString("linkUrl",url);
        contentView.findViewById(R.id.image_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBundle.putString("activity",
                        "com.tencent.mm.ui.tools.ShareImgUI");
                // An empty url skips the share, but the popup still closes.
                if (!TextUtils.isEmpty(url))
                    UrlDispatcher2.getInstance()
                            .openUrlWithArgs("action://sharer", shareBundle);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.image_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBundle.putString("activity",
                        "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                if (!TextUtils.isEmpty(url))
                    UrlDispatcher2.getInstance()
                            .openUrlWithArgs("action://sharer", shareBundle);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Touches on the background, outside the buttons, close the popup; returning false leaves
        // the event unconsumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        // Placed at the bottom of the window that holds anchorView, with no offset.
        popupWindow.showAtLocation(this.anchorView, Gravity.BOTTOM, 0, 0);
    }


}
