package com.opera.android.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaStartActivity;
import com.opera.android.messages.MessagesManager;

import java.util.Arrays;

import unnamed.BaseMessage;
import unnamed.CardHolder;
import unnamed.CardWrapper;
import unnamed.ScreenLockCard;
import unnamed.Subscribe;

/**
 * Shows the messages queued for the lock screen over the keyguard, one row each. Tapping a
 * message opens its url in the browser; a shown message leaves the queue.
 */
public class ScreenLockActivity extends Activity {

    /**
     * Starts the lock screen when messages are waiting for it.
     */
    public static void launchIfNeeded(Context context) {
        if (MessagesManager.getInstance().getScreenLockMessages().isEmpty()) return;
        Intent intent = new Intent(context, ScreenLockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private LinearLayout list;
    /** The card that the current touch went down on (it posts a CardHolder), or null. */
    private ScreenLockCard touchedCard;
    private float downX;
    private final Object cardListener = new Object() {
        @Subscribe
        public void onCardTouched(CardHolder holder) {
            touchedCard = holder.getCard();
        }

        @Subscribe
        public void onCardSwipedAway(CardWrapper wrapper) {
            list.removeView(wrapper.getCard());
            if (list.getChildCount() == 0) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (final BaseMessage message : MessagesManager.getInstance().getScreenLockMessages()) {
            ScreenLockCard card = ScreenLockCard.Factory.create(message, this);
            if (card != null) {
                card.setClickListener(new ScreenLockCard.ClickListener() {
                    @Override
                    public void onClick(ScreenLockCard card) {
                        open(message);
                    }
                });
                list.addView(card);
            } else {
                // Messages without a small or big picture have no card: a plain row.
                TextView row = new TextView(this);
                row.setText(message.getText());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        open(message);
                    }
                });
                list.addView(row);
            }
            MessagesManager.getInstance().removeMessages(Arrays.asList(message));
        }
        setContentView(list);
        EventDispatcher.register(cardListener);
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.unregister(cardListener);
        super.onDestroy();
    }

    private void open(BaseMessage message) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()),
                ScreenLockActivity.this, OperaStartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * A card only reports that a touch went down on it; the drag, the swipe away (a fifth of its
     * width) and the tap are followed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchedCard = null;
            downX = event.getRawX();
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (touchedCard == null) {
            return handled;
        }
        float offsetX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchedCard.setTranslationX(offsetX);
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(offsetX) < ViewConfiguration.get(this).getScaledTouchSlop()) {
                    touchedCard.setTranslationX(0);
                    touchedCard.notifyClick();
                } else {
                    touchedCard.handleSwipe(offsetX);
                }
                touchedCard = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchedCard.handleSwipe(0);
                touchedCard = null;
                break;
        }
        return true;
    }
}
