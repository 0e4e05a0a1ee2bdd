/*
 * Base view for lock-screen message cards: a subclass supplies a layout holding icon, title and
 * message views, and the card starts hidden. bindMessage sets the title. For push messages it then
 * shows the card at once with the message's own icon. For preload messages it starts a Glide load
 * of the image URL, and the card becomes visible and notifies the show listener only when the
 * bitmap arrives. Touch-downs and finished swipes are posted through EventDispatcher as CardHolder
 * and CardWrapper events, and Factory picks the small- or big-picture subclass from the message's
 * picture size.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.opera.android.EventDispatcher;
import com.opera.android.messages.MessagesManager;
import com.opera.android.utilities.DrarinoAnimationUtil;
import com.opera.android.utilities.SystemUtil;

public abstract class ScreenLockCard extends LinearLayout {
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView messageView;
    private ClickListener clickListener;
    private ShowListener showListener;
    private BaseMessage message;
    private int touchSlop;

    public ScreenLockCard(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Attaching to this view makes the layout's children its own, so the findViewById calls
        // below can find them.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        iconView = findViewById(com.pw.R.id.icon);
        titleView = findViewById(com.pw.R.id.title);
        messageView = findViewById(com.pw.R.id.message);
        setVisibility(GONE);
    }

    protected abstract int getLayoutId();

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setIcon(Drawable iconDrawable) {
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
        } else {
            // A null drawable falls back to the bundled logo.
            iconView.setImageDrawable(SystemUtil.getApplicationContext().getResources().getDrawable(com.tencent.mtt.R.drawable.screenlock_logo));
        }
        iconView.setVisibility(VISIBLE);
    }

    public void loadIcon(String url) {
        int defaultIconResId = com.tencent.mtt.R.drawable.screenlock_logo;
        loadImage(this, iconView, url, defaultIconResId);
    }

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
    }

    public void bindMessage(final BaseMessage message) {
        this.message = message;
        setTitleText(this.message.getText());
        // Messages that are neither push nor preload get a title but stay hidden.
        if (this.message.getMessageType().isPushMsg()) {
            setIcon(this.message.getIcon());
            setVisibility(VISIBLE);
        } else if (this.message.getMessageType().isPreloadMsg()) {
            loadIcon(this.message.getImageUrl());
        }
    }

    public void setShowListener(ShowListener listener) {
        showListener = listener;
        // If a push message made the card visible before any listener was set, the show is
        // reported as soon as a listener arrives.
        if (getVisibility() == VISIBLE) {
            notifyShow();
        }
    }

    public void notifyClick() {
        // Requires setClickListener to have been called first.
        clickListener.onClick(this);
    }

    private void notifyShow() {
        if (showListener != null) {
            showListener.onShow(this);
        }
    }

    public BaseMessage getMessage() {
        return message;
    }

    private static void loadImage(final ScreenLockCard card, final ImageView imageView, String url, final int defaultIconResId) {
        final Context context = SystemUtil.getApplicationContext();
        // The logo shows while loading and on failure; the card's visibility is driven only by the
        // listener below.
        Glide.with(context).load(url).asBitmap().placeholder(defaultIconResId).error(defaultIconResId).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                card.setVisibility(GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning true stops Glide from setting the unusable bitmap; the logo goes in
                // instead, and the card's visibility is left as it was.
                if (resource == null || resource.isRecycled()) {
                    imageView.setImageDrawable(context.getResources().getDrawable(defaultIconResId));
                    return true;
                }

                // Returning false lets Glide place the bitmap itself.
                card.setVisibility(VISIBLE);
                card.notifyShow();
                return false;
            }
        }).into(imageView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The down event is reported but not consumed, so the rest of the gesture is not
            // delivered to this view.
            case MotionEvent.ACTION_DOWN:
                notifyCardTouched();
                // fall through
            default:
                return false;
        }
    }

    private void notifyCardTouched() {
        EventDispatcher.post(new CardHolder(this));
    }

    public void handleSwipe(float offsetX) {
        // Example: on a 500-pixel card the threshold is 100, so an offset of 120 slides right,
        // -120 slides left, and 80 snaps back in 200 ms.
        final float threshold = getWidth() * 0.2F;
        if (offsetX > threshold) {
            animateSwipeOut(getWidth());
        } else if (-offsetX > threshold) {
            animateSwipeOut(-getWidth());
        } else {
            DrarinoAnimationUtil.resetTranslation(this, 200);
        }
    }

    private void animateSwipeOut(float targetX) {
        animate().translationX(targetX).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The dismissal event is posted only after the slide finishes.
                notifySwipedAway();
            }
        }).start();
    }

    private void notifySwipedAway() {
        EventDispatcher.post(new CardWrapper(this));
    }

    public interface ClickListener {
        void onClick(ScreenLockCard card);
    }

    public interface ShowListener {
        void onShow(ScreenLockCard card);
    }

    public static class Factory {
        public static ScreenLockCard create(BaseMessage message, Context context) {
            // A null message, a notify type without lock-screen support, or any other picture size
            // yields null.
            if (message != null && message.getNotifyType().supportScreenLock()) {
                if (message.getPicType() == MessagesManager.PicSize.SMALL_PIC) {
                    ScreenLockCard card = new SmallPicScreenLockCard(context);
                    card.bindMessage(message);
                    return card;
                } else if (message.getPicType() == MessagesManager.PicSize.BIG_PIC) {
                    ScreenLockCard card = new BigScreenLockCard(context);
                    card.bindMessage(message);
                    return card;
                }
            }
            return null;
        }
    }
}
