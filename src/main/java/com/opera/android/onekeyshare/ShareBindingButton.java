package com.opera.android.onekeyshare;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * One share target in the share settings: its name beside its icon, the selected icon while the
 * target's account is bound. A click binds an unbound account and unbinds a bound one.
 */
public class ShareBindingButton extends TextView implements View.OnClickListener {
    private ShareTargetsProvider.Target target;
    private boolean loggedIn;

    public ShareBindingButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setCompoundDrawablePadding(padding);
        setOnClickListener(this);
    }

    public void setTarget(ShareTargetsProvider.Target target) {
        this.target = target;
        setId(target.getId());
        setText(target.getTitle());
        setLoginStatus(ShareAccountManager.getInstance().isBound(target.getKey()));
    }

    public ShareTargetsProvider.Target getTarget() {
        return target;
    }

    public void setLoginStatus(boolean loggedIn) {
        this.loggedIn = loggedIn;
        setSelected(loggedIn);
        setCompoundDrawablesWithIntrinsicBounds(target.getIcon(loggedIn), null, null, null);
    }

    @Override
    public void onClick(View v) {
        if (loggedIn) {
            ShareAccountManager.getInstance().unbind(target.getKey());
        } else {
            ShareAccountManager.getInstance().login(target.getKey());
        }
    }
}
