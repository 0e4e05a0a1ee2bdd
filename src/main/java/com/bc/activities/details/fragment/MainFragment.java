package com.bc.activities.details.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bc.activities.details.AppDetailsActivity;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.activities.details.util.FileSizeFormatter;
import com.bc.activities.details.widget.progressButton.ProgressButton;
import com.bc.activities.details.widget.progressButton.ProgressButtonCallback;
import com.bc.activities.details.widget.progressButton.ProgressButtonController;
import com.bc.aidl.AppDetails;
import com.bc.loader.R;
import com.bumptech.glide.Glide;

/**
 * The body of the app details screen: the app the ad offers ("intent_app_details" in the
 * arguments), its introduction that expands on tap, and the download button. An ad that asks for
 * it starts the download by itself after its delay, unless the user taps first.
 */
public class MainFragment extends Fragment {
    Activity activity;
    AppDetails appDetails;
    boolean expanded;
    boolean pending;
    TextView expandText;
    ImageView arrowImage;
    TextView contentText;
    ProgressButtonController progressButtonController;
    ProgressButtonController progressListener;
    int playState;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDownload = new Runnable() {
        @Override
        public void run() {
            if (pending && progressButtonController != null) {
                pending = false;
                progressButtonController.onClickProgressButton(activity, ProgressButtonController.ACTION_DOWNLOAD);
                ((AppDetailsActivity) activity).notifyAutoDownload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view = inflater.inflate(R.layout.bcad_fragment_app_details, container, false);
        Bundle args = getArguments();
        appDetails = args == null ? null : (AppDetails) args.getParcelable("intent_app_details");
        final AppDetailsActivity host = (AppDetailsActivity) activity;
        if (appDetails == null) {
            // Posted, so the host has bound its listener from the intent first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    host.notifyDetailFailed("no app details");
                }
            });
            return view;
        }
        bindDetails(view);
        host.setTitleText(appDetails.getAppName());
        host.setStartPlayBtn(view.findViewById(R.id.bcad_try_play));

        ProgressButton button = (ProgressButton) view.findViewById(R.id.bcad_progress_button);
        progressButtonController = new ProgressButtonController(activity, button, appDetails, true,
                new ProgressButtonCallback() {
                    @Override
                    public void onDone() {
                        ((AppDetailsActivity) activity).notifyPendingDownload();
                    }
                });
        progressListener = progressButtonController;
        button.setOnClickListener(new ProgressClickListener(this));
        view.findViewById(R.id.bcad_expand_layout).setOnClickListener(new ExpandClickListener(this));

        if (appDetails.isAutoDownload()) {
            pending = true;
            handler.postDelayed(autoDownload, Math.max(0, appDetails.getAutoDownloadDelayTime()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                host.notifyShowDetail();
            }
        });
        return view;
    }

    private void bindDetails(View view) {
        ((TextView) view.findViewById(R.id.bcad_app_name)).setText(appDetails.getAppName());
        ((TextView) view.findViewById(R.id.bcad_app_corp)).setText(appDetails.getCorpName());
        if (appDetails.getPkgSize() > 0) {
            ((TextView) view.findViewById(R.id.bcad_app_size)).setText(FileSizeFormatter.format(appDetails.getPkgSize()));
        }
        ((TextView) view.findViewById(R.id.bcad_app_single_word)).setText(appDetails.getSingleWord());
        contentText = (TextView) view.findViewById(R.id.bcad_app_intro);
        contentText.setText(appDetails.getIntroduction());
        expandText = (TextView) view.findViewById(R.id.bcad_expand_text);
        arrowImage = (ImageView) view.findViewById(R.id.bcad_expand_arrow);
        if (!TextUtils.isEmpty(appDetails.getIconUrl())) {
            Glide.with(this).load(appDetails.getIconUrl()).into((ImageView) view.findViewById(R.id.bcad_app_icon));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (progressButtonController != null) {
            progressButtonController.registerListener();
            progressButtonController.refreshProgressButton();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetState();
        if (appDetails != null) {
            AdInfoCache.getInstance().removeListener(appDetails.getUuid());
        }
    }

    /**
     * Drops a waiting automatic download: the user has acted first.
     */
    void resetState() {
        handler.removeCallbacks(autoDownload);
    }

    /**
     * The state of the trial play the host shows over the details.
     */
    public void updatePlayState(int state) {
        playState = state;
    }
}
