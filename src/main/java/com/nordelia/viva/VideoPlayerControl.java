/*
 * Operations for driving an overlaid video view: start a stream into a layout, show or hide it,
 * switch orientation frames, and stop it.
 */
package com.nordelia.viva;

import android.content.Context;
import android.widget.RelativeLayout;

public interface VideoPlayerControl {
    void play(Context context, RelativeLayout layout, String url, int x, int y, int w, int h, long offset, long duration);
    void setVisible(boolean visible);
    void setPortrait();
    void setLandscape();
    void stop();
}
