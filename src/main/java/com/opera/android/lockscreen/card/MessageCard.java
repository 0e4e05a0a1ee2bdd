/*
 * Lock-screen card that inflates a layout chosen by its subclass during construction, looks up the
 * icon, title and subtitle views, and starts hidden. bind stores a message and fills the title. A
 * push message gets its icon or a fallback drawable and makes the card visible. A preload message
 * has its image fetched by Glide into the icon view through a PreloadListener. Touch-down posts a
 * CardTouchEvent on the EventDispatcher, dismissal goes through the optional callback, and slideTo
 * animates the horizontal translation.
 */
package com.opera.android.lockscreen.card;

import com.drarino.browser.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.opera.android.EventDispatcher;
import com.opera.android.utilities.SystemUtil;

import unnamed.CardCallback;
import unnamed.CardEvent;
import unnamed.CardStateListener;
import unnamed.CardTouchEvent;
import unnamed.BaseMessage;
import unnamed.PreloadListener;
import unnamed.SlideAnimatorListener;

public abstract class MessageCard extends LinearLayout {
    /**
     * Optional: when null, notifyDismiss does nothing.
     */
    public CardCallback callback;
    /**
     * Last message passed to bind; null until bind is called.
     */
    public BaseMessage data;
    public CardStateListener stateListener;
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView subtitleView;
    private int touchSlop;

    public MessageCard(Context context) {
        super(context);
        initViews();
    }

    public MessageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Static helpers that let other classes dismiss a card or post a CardEvent carrying it on the
     * EventDispatcher.
     */
    public static void dismissCard(MessageCard card) {
        card.notifyDismiss();
    }

    public static void postCardEvent(MessageCard card) {
        EventDispatcher.post(new CardEvent(card));
    }

    protected abstract int getLayoutId();

    /**
     * Do slide animation
     * @param startX the horizontal translation to animate the card view to
     */
    public final void slideTo(float startX) {
        // Animates translationX to the given value over 200 ms, with a SlideAnimatorListener on
        // this card reacting to the animation's progress.
        ViewPropertyAnimator animation = animate();
        animation.translationX(startX).setDuration(200)
                .setListener(new SlideAnimatorListener(this))
                .start();
    }

    private void initViews() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // getLayoutId runs inside the superclass constructor, before subclass fields are
        // initialized, so implementations must not depend on them; the layout is attached to this
        // card, so the findViewById calls below find its children.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        iconView = (ImageView) findViewById(R.id.icon_image);
        titleView = (TextView) findViewById(R.id.title_text);
        subtitleView = (TextView) findViewById(R.id.subtitle_text);
        // The card stays hidden until bind handles a push message.
        setVisibility(GONE);
    }

    /**
     * Binds the given message to the card views
     */
    public final void bind(BaseMessage data) {
        this.data = data;

        // Update the UI
        String title = this.data.getText();
        titleView.setText(title);

        // Push messages show at once: the message's own icon if it has one, otherwise a fallback
        // drawable.
        if (this.data.getMessageType().isPushMsg()) {
            Drawable icon = this.data.getIcon();
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setImageDrawable(SystemUtil.getContext().getResources()
                        .getDrawable(2130838116));
            }
            iconView.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
        } else if (this.data.getMessageType().isPreloadMsg()) {
            String picUrl = this.data.getImageUrl();
            // download the image from url and set it as drawable for icon view
            ImageView imageView = iconView;
            PreloadListener listener = new PreloadListener(this, imageView);
            // The same drawable as the push fallback is shown while loading and on failure, and
            // the result goes straight into the icon view.
            Glide.with(SystemUtil.getContext())
                    .load(picUrl)
                    .asBitmap()
                    .placeholder(2130838116)
                    .error(2130838116)
                    .listener(listener)
                    .into(imageView);
        }
    }

    public final void notifyDismiss() {
        if (this.callback != null) {
            this.callback.onDismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                EventDispatcher.post(new CardTouchEvent(this));
                break;
        }
        // Returning false on ACTION_DOWN means this view does not receive the rest of the gesture;
        // it only reports the touch start.
        return false;
    }
}
