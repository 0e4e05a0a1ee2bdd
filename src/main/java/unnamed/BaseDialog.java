/*
 * Dialog base that listens on the event bus only while shown: show() registers the receiver and
 * dismiss() unregisters it, and a logged-out event closes a dialog that is still showing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

import com.opera.android.EventDispatcher;

/**
 * 弹窗基类，显示期间监听登录状态事件，收到后关闭弹窗
 */
public class BaseDialog extends Dialog {
    private final static String logTag = BaseDialog.class.getSimpleName();

    // 总线事件监听
    private BusEventReceiver eventListener = new BusEventReceiver();

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        super.show();
        // 注册事件
        EventDispatcher.register(eventListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // 清除总线监听
        EventDispatcher.unregister(eventListener);
    }

    class BusEventReceiver {
        private BusEventReceiver() {}

        @Subscribe
        public void onLoginStateChanged(LoginStateEvent event) {
            // Only a logout acts; a login event is ignored, as is a logout arriving when the
            // dialog is no longer showing.
            if (!event.loggedIn && isShowing()) {
                // 关闭当前弹窗
                dismiss();
            }
        }
    }
}
