package com.opera.android;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span in the given color. A tap posts ShowEulaOperation rather than opening a URL.
 */
class OperaStartWelcomeFragment$EulaLinkSpan extends ClickableSpan {
  private final int color;

  public OperaStartWelcomeFragment$EulaLinkSpan(final int color) {
      this.color = color;
  }

  @Override
  public void onClick(View widget) {
      EventDispatcher.post(new OperaStartWelcomeFragment$ShowEulaOperation());
  }

  @Override
  public void updateDrawState(TextPaint dstPaint) {
      // Does not call super, so the link text gets the color but no underline.
      dstPaint.setColor(color);
  }
}
