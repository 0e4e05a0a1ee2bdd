/*
 * Fragment screen where the user edits the text of a ShareEntity, picks share targets, sees a
 * thumbnail preview and sends the share. onCreateView binds the views, attaches the text watcher,
 * arms a global-layout listener that builds the thumbnail once the image view has a width, and
 * registers for account-binding events. The entity's target list is the selection state: toggling
 * a target adds or removes its key, and updateWordCounter recomputes the remaining budget from the
 * smallest limit among the selected targets. Send validates the input, may first start a login for
 * a lone preset target, then passes the entity to ShareProxy and pops the fragment. The shared
 * closed flag turns late asynchronous callbacks into no-ops once closeEditor has run.
 */
package com.opera.android.onekeyshare;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.usercenter.ShareDataKeeper;
import com.opera.android.usercenter.ThirdPartyLoginManager;
import com.opera.android.usercenter.UserCenterThirdPartyLoginManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import java.util.ArrayList;

public class ShareEditor extends Fragment implements View.OnClickListener {

    /**
     * The share being edited; its target list doubles as the editor's selection, and its bitmaps
     * are recycled in onDestroy unless the share was sent.
     */
    final ShareEntity entity;

    /**
     * Visible only when the entity arrived with no targets; that visibility is used as a flag by
     * the account listener, loginSingleTarget and saveSelectedTargets.
     */
    ViewGroup targetsContainer;

    /**
     * Non-null only while a download is in flight; cleared on success or failure and cancelled by
     * closeEditor.
     */
    ShareImageDownloader imageDownloader;

    /**
     * Set by closeEditor before the fragment is popped; every async callback checks it so nothing
     * touches views afterwards.
     */
    boolean closed;

    /**
     * One toast is reused for all messages, so a new message replaces the current text; it is
     * cancelled in onDestroyView.
     */
    final Toast toast;

    /**
     * Preference key, under the "one_key_share" group, holding the comma-joined target keys from
     * the last send.
     */
    private final String preSelectedKey = "pre_selected_targets";

    private final EditorChageListener editorChangeListener;

    /**
     * Raw list of ShareTargetsProvider.Target, cast at each use.
     */
    private final ArrayList targets;

    private View thumbnailContainer;

    ImageView thumbnailView;

    View thumbnailSpinner;

    private View thumbnailPin;

    private View guideContainer;

    private View guideCloseButton;

    private ObservableEditText editText;

    private TextView wordsCounter;

    private TextView urlView;

    /**
     * Set by send; onDestroy recycles the entity's bitmaps only while this is false, because after
     * sending the entity belongs to ShareProxy.
     */
    private boolean sent;

    /**
     * Remaining budget: MAX_VALUE means no selected target has a limit, and a negative value
     * blocks sending in validateInput.
     */
    private int wordsLeft = Integer.MAX_VALUE;

    private View rootView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * On success it acts only if the finished entity has this editor's id and a local image path,
     * then builds and shows the thumbnail; on failure it hides the spinner and shows an error
     * toast.
     */
    final ShareImageDownloader.Listener imageDownloaderListener = new ShareImageDownloader.Listener() {
        @Override
        public void onShareImageReady(ShareEntity e) {
            if(!closed) {
                if(e.getId() == entity.getId() && !TextUtils.isEmpty(e.getImagePath())) {
                    createThumbnail();
                    showThumbnail();
                    imageDownloader = null;
                }
            }
        }

        @Override
        public void onShareImageFailed(ShareEntity e) {
            if(!closed) {
                imageDownloader = null;
                thumbnailSpinner.setVisibility(View.INVISIBLE);
                toast.setText(R.string.share_download_image_failed);
                toast.show();
            }
        }
    };

    /**
     * Reacts only when an account becomes bound: with the targets row visible it selects that
     * target and refreshes the counter; with the row hidden, the binding completes a login started
     * by loginSingleTarget, so the share is sent and the editor closed at once.
     */
    private final ShareAccountManager.AccountStatusChangedListener accountStatusListener
            = new ShareAccountManager.AccountStatusChangedListener() {
        @Override
        public void onAccountBindingChanged(String key, boolean bound) {
            if(!closed && bound) {
                if(targetsContainer.getVisibility() == View.VISIBLE) {
                    selectTarget(key);
                    updateWordCounter();
                } else {
                    send();
                    closeEditor();
                }

            }
        }

        @Override
        public void onAccountAuthFailed(String key) {

        }

        @Override
        public void onAccountUnbound(String key) {

        }
    };

    /**
     * Takes the target list from the provider once; the toast is centered and shifted 120 pixels
     * up.
     */
    public ShareEditor(ShareEntity entity) {
        assert entity != null;
        this.entity = entity;
        targets = ShareTargetsProvider.getInstance().getTargets();
        editorChangeListener = new EditorChageListener(this);
        toast = OpThemedToast.makeText(SystemUtil.getContext(), null, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -120);
    }

    /**
     * Reselects targets saved by the last send, skipping keys whose account is no longer bound;
     * for example "a,b" with only b bound selects b. Needs rootView and the target views to exist,
     * so it runs after addTargetViews.
     */
    private void loadPreSelectedTargets() {
        String data = ShareDataKeeper.getPref("one_key_share", preSelectedKey);
        if(!TextUtils.isEmpty(data)) {
            String [] sources = data.split(",");
            String key;
            for(String source : sources) {
                key = source;
                if(ShareAccountManager.getInstance().isBound(key)) {
                    selectTarget(key);
                }
            }
        }
    }

    /**
     * Scales a screenshot to the thumbnail width while keeping its aspect ratio; a null screenshot
     * hides the whole thumbnail area.
     */
    private void onScreenshotReady(Bitmap screenshot) {
        if(!closed) {
            if (screenshot != null) {
                int thumbnailWidth = thumbnailView.getWidth();
                // Multiplying before dividing keeps integer precision: width 300 with a 1080x1920
                // screenshot gives 300*1920/1080 = 533.
                int thumbnailHeight = thumbnailWidth * screenshot.getHeight() / screenshot.getWidth();
                Bitmap thumbnail = ShareImageUtils.scaleAndRound(screenshot, thumbnailWidth, thumbnailHeight);
                entity.setThumbnail(thumbnail);
                showThumbnail();
            } else {
                hideThumbnail();
            }
        }
    }

    /**
     * Each target view takes its target's id as its view id, which is how onClick and selectTarget
     * map views back to targets.
     */
    private void addTargetViews(LayoutInflater inflater, ViewGroup container) {
        for(ShareTargetsProvider.Target target : (ArrayList<ShareTargetsProvider.Target>) targets) {
            View targetView = inflater.inflate(R.layout.share_editor_target_item, container, false);
            targetView.setId(target.getId());
            targetView.setClickable(true);
            targetView.setOnClickListener(this);
            ((ImageView)targetView.findViewById(R.id.icon)).setImageDrawable(target.getIcon(false));
            ((TextView)targetView.findViewById(R.id.name)).setText(target.getTitle());
            container.addView(targetView);
        }
    }

    private void onTargetClicked(ShareTargetsProvider.Target target, View targetView) {
        if(isTargetSelected(target)) {
            disableTarget(target, targetView);
        } else {
            enableTarget(target, targetView);
        }
        // The limit depends on which targets are selected, so the counter is recomputed after each
        // toggle.
        updateWordCounter();
    }

    /**
     * Enables the first target with this key; if its view is not in the layout (targets row not
     * inflated) nothing is selected, and the search stops either way.
     */
    private void selectTarget(String targetKey) {
        for(ShareTargetsProvider.Target target : (ArrayList<ShareTargetsProvider.Target>) targets) {
            if(target.getKey().equals(targetKey)) {
                View targetView = rootView.findViewById(target.getId());
                if(targetView != null) {
                    enableTarget(target, targetView);
                }
                break;
            }
        }
    }

    /**
     * Showing the guide disables editing and stores a flag so the guide is shown only once.
     */
    private void setGuideVisible(boolean visible) {
        guideContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        editText.setEnabled(!visible);
        if(visible) {
            ShareDataKeeper.putPref("one_key_share", "user_guide_shown", "true");
        }
    }

    private boolean isTargetSelected(ShareTargetsProvider.Target target) {
        assert target != null && entity != null;
        return entity.getTargets().contains(target.getKey());
    }

    /**
     * Waits for the first layout in which the thumbnail view has a nonzero width, detaches itself,
     * then picks the image source in order: existing thumbnail, local image path, image URL
     * download, cached original image, new screenshot.
     */
    private void setupThumbnailLayoutListener() {
        assert thumbnailView != null && thumbnailContainer != null;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A width of 0 means the view is not laid out yet, so the listener stays attached
                // for the next pass.
                if(!closed && thumbnailView.getWidth() != 0) {
                    ViewUtils.removeGlobalLayoutListener(thumbnailView.getViewTreeObserver(), this);
                    if(entity.getThumbnail() == null) {
                        if (!TextUtils.isEmpty(entity.getImagePath())) {
                            // Defers decoding and the view updates to a later message on this
                            // thread instead of running them inside the layout callback.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    createThumbnail();
                                    showThumbnail();
                                }
                            });
                        } else if (!TextUtils.isEmpty(entity.getImageUrl())) {
                            imageDownloader = new ShareImageDownloader(entity, imageDownloaderListener);
                            imageDownloader.start();
                        } else {
                            if (entity.getOriginalImage() != null) {
                                onScreenshotReady(entity.getOriginalImage());
                            } else {
                                ShareImageUtils.ScreenshotRequester requester = new ShareImageUtils.ScreenshotRequester() {
                                    @Override
                                    public void onScreenshot(Bitmap screenshot) {
                                        // Caches the screenshot on the entity so a later layout
                                        // reuses it instead of requesting another.
                                        entity.setOriginalImage(screenshot);
                                        onScreenshotReady(screenshot);
                                    }
                                };
                                ShareImageUtils.requestScreenshot(requester);
                            }
                        }
                    } else {
                        showThumbnail();
                    }
                    // Keyboard is raised only in portrait, matching onConfigurationChanged.
                    if(DeviceInfoUtils.isPortrait(getActivity())) {
                        showKeyboard();
                    }
                }
            }
        };
        thumbnailView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * A bound account is added to the entity and its icon switches to the selected state; an
     * unbound one starts a login (through the existing session if any) without selecting, and the
     * account listener selects it once binding succeeds.
     */
    private void enableTarget(ShareTargetsProvider.Target target, View targetView) {
        assert target != null && targetView != null && entity != null;
        if(ShareAccountManager.getInstance().isBound(target.getKey())) {
            entity.addTarget(target.getKey());
            ((ImageView)(targetView.findViewById(R.id.icon))).setImageDrawable(target.getIcon(true));
        } else {
            hideKeyboard();
            if(ThirdPartyLoginManager.hasSession()) {
                ShareAccountManager.getInstance().login(target.getKey());
            } else {
                UserCenterThirdPartyLoginManager.getInstance()
                        .startLogin(target.getKey(), null, -1);
            }
        }
    }

    private void disableTarget(ShareTargetsProvider.Target target, View targetView) {
        assert target != null && targetView != null;
        entity.removeTarget(target.getKey());
        ((ImageView)(targetView.findViewById(R.id.icon))).setImageDrawable(target.getIcon(false));
    }

    /**
     * Checks run in order and only the first failure is toasted: empty text, over the word budget,
     * then no target selected.
     */
    private boolean validateInput() {
        boolean result = true;
        if(TextUtils.isEmpty(editText.getText().toString())) {
            toast.setText(R.string.share_editor_error_no_text);
            result = false;
        } else if(wordsLeft < 0) {
            toast.setText(R.string.share_editor_error_too_much_text);
            result = false;
        } else if(entity.getTargets().isEmpty()) {
            toast.setText(R.string.share_editor_error_no_target);
            result = false;
        }

        if(!result) {
            toast.show();
        }

        return result;
    }

    /**
     * Applies only when the targets row is hidden and exactly one preset target exists; if its
     * account is unbound, starts a login and returns true so sending waits for the account
     * listener.
     */
    private boolean loginSingleTarget() {
        if(targetsContainer.getVisibility() != View.VISIBLE && entity.getTargets().size() == 1) {
            String targetKey = (String)entity.getTargets().get(0);
            if(!ShareAccountManager.getInstance().isBound(targetKey)) {
                hideKeyboard();
                if(ThirdPartyLoginManager.hasSession()) {
                    ShareAccountManager.getInstance().login(targetKey);
                } else {
                    UserCenterThirdPartyLoginManager.getInstance().startLogin(targetKey, null, -1);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Marks the entity as sent before handing it over so onDestroy leaves its bitmaps alone.
     */
    final void send() {
        sent = true;
        // A trailing space is appended to the shared text.
        entity.setText(editText.getText().toString() + " ");
        saveSelectedTargets();
        ShareProxy.getInstance().uploadAndShare(entity, true);
    }

    /**
     * Saves only when the user chose the targets in the visible row, so preset targets never
     * overwrite the saved picks.
     */
    private void saveSelectedTargets() {
        if(entity != null && targetsContainer.getVisibility() == View.VISIBLE) {
            ShareDataKeeper.putPref("one_key_share", preSelectedKey,
                    TextUtils.join(",", entity.getTargets()));
        }
    }

    /**
     * Sets closed before popping so pending callbacks return early; the pop needs the fragment to
     * be attached to an activity.
     */
    final void closeEditor() {
        if(imageDownloader != null) {
            imageDownloader.cancel();
        }
        hideKeyboard();
        closed = true;
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The null checks matter because setText in onCreateView fires the text watcher before
     * wordsCounter is bound.
     */
    final void updateWordCounter() {
        if(wordsCounter != null && editText != null && urlView != null) {
            int wordsLimit = Integer.MAX_VALUE;
            // Takes the smallest limit among the selected targets; each selected key is expected
            // to resolve through findTarget.
            for (String key : (ArrayList<String>) entity.getTargets()) {
                ShareTargetsProvider.Target target = ShareTargetsProvider.getInstance().findTarget(key);
                wordsLimit = wordsLimit > target.getLimit() ? target.getLimit() : wordsLimit;
            }

            // No selected targets leaves the limit at MAX_VALUE, so the counter is hidden and
            // input is unlimited.
            if(wordsLimit == Integer.MAX_VALUE) {
                wordsCounter.setVisibility(View.INVISIBLE);
                wordsLeft = Integer.MAX_VALUE;
            } else {
                String inputText = editText.getText().toString();
                int wordsUsed = 0;
                if(!TextUtils.isEmpty(inputText)) {
                    // ASCII characters count as half a word each.
                    int asciiCount = 0;
                    int unicodeCount = 0;
                    for (int i = 0; i < inputText.length(); i++) {
                        if (inputText.charAt(i) < 128) {
                            asciiCount++;
                        } else {
                            unicodeCount++;
                        }
                    }
                    // Example: "hi 你" has 3 ASCII and 1 other character, giving 1 + (3+1)/2 = 3
                    // words; an odd ASCII count rounds up.
                    wordsUsed = unicodeCount + (asciiCount + 1) / 2;
                }

                wordsLeft = wordsLimit - wordsUsed;

                // Reserve 15 words for the URL.
                if(!TextUtils.isEmpty(urlView.getText())) {
                    // Example: limit 140, 3 words used and a URL shown leaves 140 - 3 - 15 = 122.
                    wordsLeft -= 15;
                }

                wordsCounter.setText(Integer.toString(wordsLeft));
                // Counter turns red once the budget is exceeded.
                int colorId = wordsLeft >= 0 ? R.color.share_editor_text_gray : R.color.share_editor_text_red;
                wordsCounter.setTextColor(getResources().getColor(colorId));
                wordsCounter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes the local image for a laid-out view at its width and a height of 1.5 times that
     * width, e.g. 300 by 450.
     */
    final void createThumbnail() {
        if(thumbnailView != null && thumbnailView.getWidth() > 0 && entity != null
                && !TextUtils.isEmpty(entity.getImagePath())) {
            int thumbnailWidth = thumbnailView.getWidth();
            int thumbnailHeight = thumbnailWidth * 3 / 2;
            Bitmap thumbnail = ShareImageUtils.decodeSampledBitmap(entity.getImagePath(),
                    thumbnailWidth, thumbnailHeight, true);
            entity.setThumbnail(thumbnail);
        }
    }

    /**
     * Requires the entity's thumbnail to be set; the pin appears when the height is under three
     * times the width, so 300x450 shows it and 300x1000 does not.
     */
    final void showThumbnail() {
        if(!closed && entity != null) {
            thumbnailContainer.setMinimumHeight(0);
            thumbnailView.setImageBitmap(entity.getThumbnail());
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailSpinner.setVisibility(View.GONE);
            if(entity.getThumbnail().getHeight() < entity.getThumbnail().getWidth() * 3) {
                thumbnailPin.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideThumbnail() {
        thumbnailContainer.setVisibility(View.GONE);
    }

    final void showKeyboard() {
        editText.requestFocus();
        IMEController.showKeyboard(editText);
    }

    final void hideKeyboard() {
        editText.clearFocus();
        IMEController.hideKeyboard(editText, null);
    }

    private boolean isGuideVisible() {
        return guideContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isUserGuideShown() {
        String flag = ShareDataKeeper.getPref("one_key_share", "user_guide_shown");
        return "true".equals(flag);
    }

    @Override
    public void onClick(View v) {

        // While the guide is shown only back and the guide's close button do anything; every other
        // click is swallowed.
        if(isGuideVisible() && v.getId() != R.id.back) {
            if(v.getId() ==  R.id.share_guide_close) {
                setGuideVisible(false);
            }
            return;
        }

        switch(v.getId()) {
            case R.id.back:
                closeEditor();
                break;

            case R.id.send:
                // Sends only when input is valid and no login is pending; after a deferred login
                // the account listener sends instead.
                if(validateInput() && !loginSingleTarget()) {
                    send();
                    closeEditor();
                }
                break;

            default:
                // Matches the clicked view's id against the target ids set in addTargetViews.
                for(ShareTargetsProvider.Target target : (ArrayList<ShareTargetsProvider.Target>) targets) {
                    if(v.getId() == target.getId()) {
                        onTargetClicked(target, v);
                    }
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hides the keyboard in landscape and shows it otherwise, using the current resources
        // configuration.
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if(landscape) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.share_editor_fragment, container, false);

        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.send).setOnClickListener(this);

        editText = (ObservableEditText) rootView.findViewById(R.id.edit_area);
        editText.setListener(editorChangeListener);
        editText.addTextChangedListener(editorChangeListener);
        // Fires the text watcher and so updateWordCounter while the counter view is still unbound.
        editText.setText(entity.getText());

        thumbnailContainer = rootView.findViewById(R.id.thumbnail_container);
        thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnail);
        thumbnailSpinner = rootView.findViewById(R.id.thumbnail_spinner);
        thumbnailPin = rootView.findViewById(R.id.thumbnail_pin);

        // Armed before the targets and counter are set up; the listener only runs on a later
        // layout pass.
        setupThumbnailLayoutListener();

        urlView = (TextView) rootView.findViewById(R.id.url);
        String url = entity.getUrl();
        if(!TextUtils.isEmpty(url)) {
            urlView.setText(url);
        }

        targetsContainer = (ViewGroup) rootView.findViewById(R.id.share_targets_container);
        // An entity that already has targets hides the row, which later changes how the account
        // listener, loginSingleTarget and saveSelectedTargets behave.
        if(entity.getTargets().isEmpty()) {
            addTargetViews(inflater, targetsContainer);
            loadPreSelectedTargets();
        } else {
            targetsContainer.setVisibility(View.GONE);
        }

        wordsCounter = (TextView) rootView.findViewById(R.id.words_counter);
        // Runs after preselection so the budget reflects the restored targets.
        updateWordCounter();

        guideContainer = rootView.findViewById(R.id.share_guide_container);
        guideCloseButton = rootView.findViewById(R.id.share_guide_close);
        // The guide is shown only if it was never shown before and the user must pick targets.
        if(!isUserGuideShown() && entity.getTargets().isEmpty()) {
            setGuideVisible(true);
            guideCloseButton.setOnClickListener(this);
        }

        // Paired with removeListener in onDestroyView.
        ShareAccountManager.getInstance().addListener(accountStatusListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if(!sent) {
            entity.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        toast.cancel();
        ShareAccountManager.getInstance().removeListener(accountStatusListener);
        super.onDestroyView();
    }

    /**
     * Sends text edits and content changes to updateWordCounter and hides the keyboard on dismiss;
     * it keeps an explicit editor reference rather than being an inner class.
     */
    static class EditorChageListener implements TextWatcher, ObservableEditText.Listener {

        final ShareEditor editor;

        EditorChageListener(ShareEditor editor) {
            this.editor = editor;
        }

        @Override
        public void onImeVisibilityChanged(boolean imeHides) {

        }

        @Override
        public void onDismiss() {
            editor.hideKeyboard();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            editor.updateWordCounter();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onContentChanged() {
            editor.updateWordCounter();
        }
    }
}
