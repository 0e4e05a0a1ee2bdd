/*
 * Abstract frame layout that stores a fraction for subclasses to read; setFraction only stores the
 * value and requests no redraw or layout.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeFrameLayout;

public abstract class FractionFrameLayout extends NightModeFrameLayout
{
	protected float fraction;

	public FractionFrameLayout(Context context)
	{
		super(context);
	}

	public FractionFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FractionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setFraction(float fraction)
	{
		this.fraction = fraction;
	}
}
