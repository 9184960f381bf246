/*
 * ImageView whose draw catches any Exception, logs its message and skips drawing that frame, so
 * the app keeps running.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class SafeImageView extends ImageView {
  
  public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SafeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SafeImageView(Context context) {
    super(context);
  }
  
  @Override
  public void draw(Canvas canvas) {
    try {
      super.draw(canvas);
    } catch (Exception e) {
      // Only the message is logged, not the stack trace.
      Log.e("SafeImageView", "Exception while drawing view: " + e.getMessage());
    }
  }
}
