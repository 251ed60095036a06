/*
 * An XWalkView that starts a log upload when a three-finger touch lifts one finger, and otherwise
 * leaves touch handling to XWalkView.
 */
package com.nordelia.viva;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.nordelia.viva.logging.VivaLogUploadService;
import com.nordelia.viva.logging.VivaLog;

import org.xwalk.core.XWalkView;

public class VivaXWalkView extends XWalkView {
	public VivaXWalkView(final Context context) {
		super(context);
	}

	public VivaXWalkView(final Context context, final Activity activity) {
		super(context, activity);
	}

	public VivaXWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);
		// ACTION_POINTER_UP fires when a finger other than the last one lifts, and getPointerCount
		// still includes that finger.
		if (action == MotionEvent.ACTION_POINTER_UP) {
			int numberOfTouches = event.getPointerCount();
			if (numberOfTouches == 3) {
				if (VivaLog.isEnabled(Log.DEBUG)) VivaLog.logDebug("Attempt to upload log file");
				VivaLogUploadService.startUpload(this.getContext(), 0);
			}
		}
		// The event is passed on to XWalkView in every case, so the web content still sees the
		// gesture.
		return super.onTouchEvent(event);
	}
}
