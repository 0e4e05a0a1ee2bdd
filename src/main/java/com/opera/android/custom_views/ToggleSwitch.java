/*
 * Draws a two-state switch whose knob slides along a track between off (position 0) and on
 * (position 1). The views from the toggle_switch layout are looked up in onFinishInflate, which
 * must run before measure, layout or refreshViews. Touches on the view, the knob and the track all
 * reach onTouch, which either drags the knob or treats a tap as performClick. onMeasure sets
 * travelWidth, which scales both drags and knob offsets.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ColorUtils;
import com.tencent.mtt.R;

public class ToggleSwitch extends NightModeFrameLayout
        implements View.OnTouchListener
{
	/**
	 * Takes fractional values while dragging; isOnPosition reads anything at or above 0.5 as on.
	 */
	private float position; // 0 is off, 1 is on
	/**
	 * The raw X and position captured at ACTION_DOWN; positionForX measures each drag from this
	 * pair.
	 */
	private float pressX;
	private float pressPosition;
	private float dragThreshold;
	private boolean dragging;
	private FrameLayout knob;
	private TextView onText;
	private TextView offText;
	private FrameLayout track;
	/**
	 * The track width without padding, set in onMeasure; the knob's left edge moves over this
	 * minus the knob width.
	 */
	private int travelWidth; // not knob width
	private Listener listener;

	public ToggleSwitch(Context context) {
		super(context);
		init(context, null);
	}

	public ToggleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public interface Listener {
		void onToggled(ToggleSwitch sender);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isOn() {
		return isOnPosition(position);
	}

	public void setOn(boolean value) {
		setPosition(value ? 1f : 0f);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		refreshViews(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent m) {
		if (!isEnabled()) return false;
		// Raw screen X stays steady while the knob, which also receives these events, moves under
		// the finger.
		float x=m.getRawX();
		switch (m.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressX=x;
				pressPosition=position;
				break;
			// A cancelled drag returns to the state held at press time and does not call the
			// listener.
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					boolean startedOn=isOnPosition(pressPosition);
					dragging=false;
					setPosition(startedOn?1f:0f);
				}
				break;
			case MotionEvent.ACTION_UP:
				boolean startedOn=isOnPosition(pressPosition);
				if (dragging) {
					dragging=false;
					// Snaps to the nearer end and notifies only if the state changed. E.g.
					// starting on with travel 40, releasing 30 px to the left gives 1 - 0.75 =
					// 0.25, so the knob snaps to 0 and onToggled fires.
					setPosition(isOnPosition(positionForX(x))?1f:0f);
					if (startedOn!=isOn()&&listener!=null)
						listener.onToggled(this);
				} else {
					performClick();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging&&Math.abs(x-pressX)>dragThreshold) {
					dragging=true;
					// Keeps the parent from taking over the gesture once dragging starts.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (dragging)
					setPosition(positionForX(x));
				break;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// Always notifies, unlike a drag release, which notifies only on a real change.
		setPosition(isOn()?0f:1f);
		if (listener!=null)
			listener.onToggled(this);
		return super.performClick();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnTouchListener(this);
		knob=findViewById(R.id.knob);
		knob.setOnTouchListener(this);
		onText=findViewById(R.id.text_on);
		offText=findViewById(R.id.text_off);
		track=findViewById(R.id.track);
		track.setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		Resources res=getContext().getResources();
		// Height is fixed; the knob is first measured without a width limit to learn its natural
		// width, and the track defaults to twice that. E.g. a 40 px knob under AT_MOST 60 with no
		// padding gives width 60 and travel 20.
		int height=res.getDimensionPixelSize(R.dimen.switch_element_height);
		heightSpec=MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY);
		int knobSpec=MeasureSpec.makeMeasureSpec(1000,MeasureSpec.UNSPECIFIED);
		knob.measure(knobSpec,heightSpec);
		int knobWidth=knob.getMeasuredWidth();
		int width=knobWidth*2;
		int availableWidth=MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight();
		switch (MeasureSpec.getMode(widthSpec)) {
			case MeasureSpec.EXACTLY:
				width=availableWidth;
				break;
			case MeasureSpec.AT_MOST:
				width=Math.min(width,availableWidth);
				break;
			case MeasureSpec.UNSPECIFIED:
				break;
		}
		travelWidth=width;
		track.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),heightSpec);
		knob.measure(MeasureSpec.makeMeasureSpec(knobWidth,MeasureSpec.EXACTLY),heightSpec);
		width+=getPaddingLeft()+getPaddingRight();
		height+=getPaddingTop()+getPaddingBottom();
		setMeasuredDimension(width,height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sets the knob margin before FrameLayout places the children, so this layout pass already
		// uses it.
		refreshViews(false);
		super.onLayout(changed, l, t, r, b);
	}

	private float getTravel() {
		return travelWidth-knob.getMeasuredWidth();
	}

	protected void init(Context context, AttributeSet attrs) {
		Resources res=context.getResources();
		dragThreshold=res.getDimension(R.dimen.switch_element_drag_threshold);
		// Index 0 of the ToggleSwitch styleable sets the starting state; when it is absent, the
		// switch starts on.
		boolean onByDefault=true;
		TypedArray attribs=context.obtainStyledAttributes(attrs,com.opera.android.R.styleable.ToggleSwitch);
		int count=attribs.getIndexCount();
		for (int i=0; i<count; ++i) {
			int attr=attribs.getIndex(i);
			switch (attr) {
				case 0:
					onByDefault=attribs.getBoolean(attr,true);
					break;
			}
		}
		attribs.recycle();
		position=onByDefault?1f:0f;
		LayoutInflater.from(context).inflate(R.layout.toggle_switch,this);
	}

	private float positionForX(float x) {
		// E.g. travel 40, pressPosition 0 and deltaX 30 give 0.75; the result is clamped to 0..1.
		float deltaX=x-pressX;
		float deltaPosition=deltaX/getTravel();
		return Math.max(0f,Math.min(1f,pressPosition+deltaPosition));
	}

	public void setPosition(float value) {
		// Setting the current value again skips refreshing entirely.
		if (position==value)
			return;
		position=value;
		refreshViews(true);
	}

	private void refreshViews(boolean positionChanged) {
		Resources res=getContext().getResources();
		boolean nightMode = isInEditMode() ? true : SettingsManager.getInstance().isNightMode();
		int offBg=res.getColor(R.color.switch_knob_disabled_color);
		int onBg=res.getColor(nightMode
				?R.color.switch_knob_on_color_night_mode:R.color.switch_knob_on_color);
		int offColor=res.getColor(nightMode
				?R.color.switch_knob_off_color_night_mode:R.color.switch_knob_off_color);
		// A disabled switch always uses the disabled colour. An enabled one blends the on and off
		// colours by position, so the knob shades during a drag while the labels flip at 0.5.
		int backgroundColor=isEnabled()?ColorUtils.blend(onBg,offColor,position):offBg;
		knob.setBackgroundColor(backgroundColor);
		onText.setVisibility(isOn()?VISIBLE:INVISIBLE);
		offText.setVisibility(isOn()?INVISIBLE:VISIBLE);
		// E.g. position 0.5 with travel 40 puts the knob's left margin at 20 px.
		int translationX=(int)(position*getTravel());
		LayoutParams margins=((LayoutParams)knob.getLayoutParams());
		margins.setMargins(translationX,0,0,0);
		// requestLayout climbs up to this view, so onLayout reapplies the margin; refreshes
		// without a position change only invalidate.
		if (positionChanged)
			track.requestLayout();
		invalidate();
	}

	@Override
	public void setNightMode(boolean enable)
	{
		// Compared before super updates mNightMode, so only a real change triggers a refresh.
		boolean change = enable != mNightMode;
		super.setNightMode(enable);
		if (change) {
			refreshViews(false);
		}
	}

	private boolean isOnPosition(float position) {
		return position>=.5f;
	}
}
