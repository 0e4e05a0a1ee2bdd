/*
 * Wires the shared user-center action bar into fragment subclasses: onViewCreated finds the bar in
 * the fragment's view, routes its back press to onNavigationClicked and its operation button to
 * onRightClicked, and resets its progress to 0. Every setter below writes to the bar found there,
 * so they must run after onViewCreated; before it the field is null.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.opera.android.motivationusercenter.ui.UserCenterActionBar;
import com.tencent.mtt.R;

/**
 * 公用标题栏
 */
public abstract class ActionBarFragment extends UserCenterBaseFragment {

    private UserCenterActionBar actionBar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = (UserCenterActionBar) view.findViewById(R.id.user_center_actionbar);
        actionBar.setListener(new UserCenterActionBar.Listener() {
            @Override
            public void onBack() {
                ActionBarFragment.this.onNavigationClicked();
            }

            @Override
            public void onOperation() {
                ActionBarFragment.this.onRightClicked();
            }
        });
        actionBar.setProgress(0);
    }

    /**
     * Hook for the right (operation) button; empty by default, so the button does nothing unless a
     * subclass overrides it.
     */
    protected void onRightClicked() {
    }

    /**
     * The bar's load progress in percent (the action bar's setProgress); 0 hides it.
     */
    public void setTitleRes(int titleRes) {
        actionBar.setProgress(titleRes);
    }

    public void setTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * The text of the bar's right (operation) button; empty hides it.
     */
    public void setSubtitle(String subtitle) {
        actionBar.setOperationText(subtitle);
    }

    protected void onNavigationClicked() {
        popBackStack2();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden bar takes no layout space.
     */
    protected void setActionBarVisible(boolean visible) {
        actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
