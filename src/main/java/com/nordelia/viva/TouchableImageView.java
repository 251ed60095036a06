package com.nordelia.viva;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The splash image shown over the web view. While it shows it takes every touch made on it, so the
 * page under it gets none.
 */
public class TouchableImageView extends ImageView {

	private WebAppClient webViewController;

	public TouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}

	public void setWebViewController(WebAppClient webViewController) {
		this.webViewController = webViewController;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return getVisibility() == VISIBLE;
	}
}
