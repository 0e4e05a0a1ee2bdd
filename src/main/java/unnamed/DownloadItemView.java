package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.utilities.StringUtils;
import com.tencent.mtt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class DownloadItemView.
 */
public abstract class DownloadItemView extends NightModeLinearLayout
        implements View.OnClickListener, View.OnLongClickListener {

    /** The task. */
    public DownloadItem3 task;

    /** The check box. */
    protected ImageView checkBox;

    /** The open button detail. */
    protected TextView openButtonDetail;

    /** The open button. */
    protected TextView openButton;

    /** The action button. */
    protected ImageView actionButton;

    /** The file size label. */
    protected TextView fileSizeLabel;

    /** The create time label. */
    protected TextView createTimeLabel;

    /** The progress label. */
    protected TextView progressLabel;

    /** The progress bar. */
    protected ProgressBar progressBar;

    /** The status label. */
    protected TextView statusLabel;

    /** The filename label. */
    protected TextView filenameLabel;

    /** The icon res. */
    protected int iconRes;

    /** The image view. */
    public ImageView imageView;

    /**
     * Instantiates a new download item view.
     *
     * @param context
     *            the context
     */
    protected DownloadItemView(Context context) {
        super(context);

        // Inflating with attachToRoot true makes this view the parent of the layout, so every
        // findViewById lookup below must come after this call.
        LayoutInflater.from(context).inflate(R.layout.download_item, this, true);
        // The whole row takes clicks and long clicks; the subclass's onClick and onLongClick
        // decide what they do.
        setOnClickListener(this);
        setOnLongClickListener(this);
        imageView = (ImageView) findViewById(com.pw.R.id.image);
        filenameLabel = (TextView) findViewById(R.id.label_filename);
        statusLabel = (TextView) findViewById(R.id.label_status);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressLabel = (TextView) findViewById(R.id.label_progress);
        createTimeLabel = (TextView) findViewById(R.id.label_create_time);
        fileSizeLabel = (TextView) findViewById(R.id.label_file_size);
        actionButton = (ImageView) findViewById(R.id.action_button);
        openButton = (TextView) findViewById(R.id.open_button);
        openButtonDetail = (TextView) findViewById(R.id.open_button_detail);
        checkBox = (ImageView) findViewById(R.id.edit_mode_check_box);
        // The action button reports to the same onClick as the row, so implementations must tell
        // them apart by view id.
        actionButton.setOnClickListener(this);
    }

    /**
     * Bind task.
     *
     * @param task the item
     */
    protected void bindTask(DownloadItem3 task) {
        // The task is stored first because refreshIcon and refreshExtraInfo read this.task rather
        // than the argument.
        this.task = task;
        refreshIcon();
        filenameLabel.setText(this.task.getTitle());
        refreshExtraInfo();
    }

    /**
     * Gets the task.
     *
     * @return the task
     */
    public DownloadItem3 getTask() {
        return task;
    }

    /* (non-Javadoc)
     * @see android.view.View#setSelected(boolean)
     */
    @Override
    public void setSelected(boolean selected) {
        // Selection lives on the check box, not on this view; setSelected and isSelected both
        // delegate to it so they always agree.
        checkBox.setSelected(selected);
    }

    /* (non-Javadoc)
     * @see android.view.View#isSelected()
     */
    @Override
    public boolean isSelected() {
        return checkBox.isSelected();
    }

    /**
     * Format date.
     *
     * @return the string
     */
    protected String formatDate() {
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
        return fm.format(new Date(task.getServerId()));
    }

    /**
     * Format size.
     *
     * @return the string
     */
    protected String formatSize() {
        long fileSize = task.getSize();
        // The result has the form "<display size>/<total size>". A negative total, such as -1, is
        // shown with the unknown-size string instead of a number.
        return new StringBuilder().append(StringUtils.formatBytes(task.getDisplaySize()))
                .append("/")
                    .append(fileSize < 0 ? getResources().getString(R.string.unknow_size) :
                        StringUtils.formatBytes(fileSize))
                            .toString();
    }

    /**
     * Refresh icon.
     */
    protected void refreshIcon() {
        // iconRes is always recomputed from the title, even when a drawable icon exists, so
        // subclasses can rely on it as the type icon.
        iconRes = DownloadUtils.getFileIconRes(task.getTitle());
        Drawable icon = task.getIcon();
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            imageView.setImageResource(iconRes);
        }
    }

    /**
     * Refresh extra info.
     */
    protected abstract void refreshExtraInfo();

    /**
     * Sets the relative rule.
     *
     * @param v
     *            the v
     * @param offsetViewId
     *            the offset view id
     * @param verbIndex
     *            the verb index
     */
    protected void setRelativeRule(View v, int offsetViewId, int verbIndex) {
        // The view must already carry RelativeLayout.LayoutParams, or this cast fails. The added
        // rule only takes effect on the next layout pass.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.addRule(verbIndex, offsetViewId);
    }

    /**
     * Update state.
     *
     * @param state the state
     */
    protected void updateState(ProgressState state) {
        // OFF hides the progress bar and label. Any other state shows them in place of the
        // creation time.
        if (state != ProgressState.OFF) {
            createTimeLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (state == ProgressState.ON_PAUSED) {
                progressBar.setSelected(true);
                progressBar.setEnabled(false);
            } else if (state == ProgressState.ON_FAILED) {
                progressBar.setSelected(false);
            } else { // ON
                progressBar.setSelected(true);
                if (!canInteract) {
                    progressBar.setEnabled(true);
                }
            }
            // The progress fraction is scaled by 100 and rounded, so 0.456 becomes 46.
            int curProgress = (int) Math.round(task.getProgress() * 100);
            progressBar.setProgress(curProgress);
            progressLabel.setVisibility(View.VISIBLE);
            progressLabel.setText(formatSize());
        } else {
            createTimeLabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressLabel.setVisibility(View.GONE);
        }
        // This is evaluated for every state, OFF included. The waiting indicator appears only
        // while ON with a total size of zero or less.
        findViewById(R.id.waiting_download_progress)
                .setVisibility(state == ProgressState.ON && task.getSize() <= 0 ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * The Enum ProgressState.
     */
    public enum ProgressState {

        /** The on. */
        ON,
            /** The on paused. */
            ON_PAUSED,
            /** The on failed. */
            ON_FAILED,
            /** The off. */
            OFF
    }

    /** When set, a running download does not re-enable the progress bar. */
    protected boolean canInteract;
}
