/*
 * A single player instance plays a video stream in an SDK MediaPlayer view added to a
 * RelativeLayout, and reports to the web layer through WebAppClient video events. play() records a
 * portrait frame and a full-screen landscape frame, starts a one-second tick timer that sends
 * "time" and enforces the duration, and opens the stream. The player's Status callbacks then send
 * connection states, unlock screen rotation and show the view once playing, and stop on
 * disconnect. releasePlayer tears things down in order: cancel the tick, stop and close the
 * player, remove its view shortly after, clear the field and send "stop". A play() while a player
 * is loaded only stops that player.
 */
package com.nordelia.viva;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class VideoPlayer implements VideoPlayerControl, MediaPlayer.MediaPlayerCallback {
    /**
     * Created eagerly with the class; all callers share this one instance and its state.
     */
    private static VideoPlayer instance = new VideoPlayer();
    public static VideoPlayer getInstance() { return instance; }

    /**
     * Milliseconds counted by the tick timer since play() was called, connecting time included,
     * not the stream's own position.
     */
    private long elapsedTime;
    private long startOffset;

    /**
     * Pixel frame computed in play() from the dp values passed in; setPortrait applies it.
     */
    private int portraitHeight;
    private int portraitWidth;
    private int portraitLeft;
    private int portraitTop;

    /**
     * Landscape covers the whole screen from its top-left corner.
     */
    private int landscapeHeight;
    private int landscapeWidth;
    private int landscapeLeft;
    private int landscapeTop;

    private MediaPlayer player;
    private Timer timer;
    private RelativeLayout layout;
    /**
     * Set by stop() before release, so a connection failure caused by closing is not reported as
     * "connect_failed".
     */
    private boolean stopRequested = false;

    @Override
    public void setPortrait() {
        AppUtils.log("play orientation portrait video");
        if (player != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(portraitWidth, portraitHeight);
            layoutParams.leftMargin = portraitLeft;
            layoutParams.topMargin = portraitTop;
            player.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setLandscape() {
        AppUtils.log("play orientation landscape video");
        if (player != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(landscapeWidth, landscapeHeight);
            layoutParams.leftMargin = landscapeLeft;
            layoutParams.topMargin = landscapeTop;
            player.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void play(final Context context, RelativeLayout layout, String url, int x, int y, int w, int h, final long offset, final long duration) {
        // The new URL is not played; a caller must call play() again after this stop.
        if (player != null) {
            AppUtils.log("playVideo called when player already loaded");
            stop();
            return;
        }

        stopRequested = false;
        elapsedTime = 0;

        // A daemon timer that first runs after 1000 ms and then every 1000 ms, until releasePlayer
        // cancels it.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                boolean isPlaying = (player != null && player.getState() == MediaPlayer.PlayerState.Started);
                if (isPlaying) {
                    // Sends elapsedTime plus the start offset: with offset 5000, the third tick
                    // sees elapsedTime 2000 and sends "7000".
                    sendWebMessage("time", String.valueOf(elapsedTime + offset));
                }
                // With duration 10000, the twelfth tick sees elapsedTime 11000 > 10000 and queues
                // stop() on the UI thread, because it touches views.
                if (duration > 0 && elapsedTime > duration) {
                    AppDelegate.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                        }
                    });
                }
                elapsedTime += 1000;
            }
        }, 1000, 1000);

        sendWebMessage("status", "connecting");
        startOffset = offset;
        this.layout = layout;
        // dp to px: at density 2.5, w = 320 gives a width of 800 px.
        float dpToPixels = context.getResources().getDisplayMetrics().density;

        this.portraitHeight = Math.round(h * dpToPixels);
        this.portraitWidth = Math.round(w * dpToPixels);
        this.portraitLeft = Math.round(x * dpToPixels);
        this.portraitTop = Math.round(y * dpToPixels);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // getSize gives pixels in the current orientation; landscape takes the long side as width.
        this.landscapeHeight = Math.min(size.x, size.y);
        this.landscapeWidth = Math.max(size.x, size.y);
        this.landscapeLeft = 0;
        this.landscapeTop = 0;

        try {
            AppDelegate delegate = AppDelegate.getInstance();
            // Turns off the SDK's logging for its native and media parts.
            MediaPlayerConfig.setLogLevelForNativePart(MediaPlayerConfig.LogLevel.NONE);
            MediaPlayerConfig.setLogLevelForMediaPart(MediaPlayerConfig.LogLevel.NONE);

            MediaPlayerConfig config = new MediaPlayerConfig();
            config.setConnectionUrl(url);

            // set protocol based on url
            if (url.startsWith("rtsp://") || url.startsWith("rtsps://")) {
                // A URL with any other scheme leaves the protocol unset on the config.
                config.setConnectionNetworkProtocol(1);
            } else if (url.startsWith("http://")) {
                config.setConnectionNetworkProtocol(2);
            } else if (url.startsWith("https://")) {
                config.setConnectionNetworkProtocol(3);
            }

            // Maximum buffering time in ms before playback starts
            config.setConnectionDetectionTime(1000);

            // Maximum buffering delay in ms
            config.setConnectionBufferingTime(1000);

            // Fade-in time in ms at start; 0 shows the picture right away
            config.setFadeOnStart(0);

            // Decoding type
            config.setDecodingType(1);

            // Picture renderer type
            config.setRendererType(1);

            // Synchronization of video and audio streams
            config.setSynchroEnable(1);

            // Keep-alive queries for connection check
            config.setSendKeepAlive(0);

            // Timeout in ms for receiving data before the connection is treated as broken
            config.setDataReceiveTimeout(5000);

            // Start offset of the video, only used when it is > 1000 and a duration is given
            if (offset > 1000 && duration > 0) {
                config.setStartOffest(offset);
            }

            player = new MediaPlayer(delegate);

            // Puts the player's SurfaceView above the window, so it draws over views placed on top
            // of it.
            player.getSurfaceView().setZOrderOnTop(true);

            // Runs after player is assigned, because setPortrait does nothing while player is
            // null.
            setPortrait();

            layout.addView(player);

            // Kept hidden until 600 ms after PLP_PLAY_SUCCESSFUL, when the Status handler shows
            // it.
            player.setVisibility(View.INVISIBLE);

            // Passing this makes the SDK report progress through Status.
            player.Open(config, this);
        } catch (Exception ex) {
            Log.e("VideoUtil", "error: " + ex.getMessage(), ex);
            // stop() returns at once without a player, so its tick timer is cancelled here.
            if (player == null)
                timer.cancel();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        layout.setVisibility(visibility);

        if (player != null) {
            for (int i = 0; i < player.getChildCount(); ++i) {
                player.getChildAt(i).setVisibility(visibility);
            }
        }
    }

    /**
     * When no WebAppClient instance exists, the event is dropped.
     */
    public void sendWebMessage(String tag, String data) {
        WebAppClient vc = WebAppClient.getInstance();
        if (vc != null) {
            vc.sendVideoEvent(tag, data);
        }
    }

    @Override
    public void stop() {
        // Without a loaded player, nothing happens and no "stop" event is sent.
        if (player == null) {
            return;
        }

        // Set before the release, so any CP_CONNECT_FAILED raised by closing the player is
        // ignored.
        stopRequested = true;
        // Holding the class lock makes a release wait for any other code that synchronizes on
        // VideoPlayer.class.
        synchronized(VideoPlayer.class) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        AppUtils.log("Stopping");
        // Locks the screen back to portrait, which undoes the SENSOR orientation set on successful
        // playback; this runs even when already stopped.
        AppDelegate.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (player == null) {
            AppUtils.log("Already stopped");
            return;
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = null;

        AppUtils.log("Closing player");
        player.setVisibility(View.INVISIBLE);
        // The player is stopped before it is closed.
        player.Stop();
        player.Close();
        AppUtils.log("Closed player");

        // The closed player's view is removed 100 ms after Close, on the UI thread. Only that view
        // goes, so a player that a play() right after this added stays.
        final RelativeLayout closedLayout = layout;
        final MediaPlayer closedPlayer = player;
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                AppDelegate.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closedLayout.removeView(closedPlayer);
                        AppUtils.log("Removed the player's view");
                    }
                });
            }
        }, 100);

        // Cleared after the view removal is scheduled, so the tick timer and the delayed show see
        // null from here on.
        player = null;
        AppUtils.log("Sending web message");
        // The web side gets "stop" with no data on every real release, including ones that follow
        // a duration timeout or a disconnect.
        sendWebMessage("stop", null);
    }

    @Override
    public int OnReceiveData(ByteBuffer buffer, int size, long time) {
        return 0;
    }

    @Override
    public int Status(int notify) {
        // Converts the SDK's integer code to its enum so the switch can name the cases.
        MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(notify);
        AppUtils.log("Player status: " + code);

        switch (code)
        {
            case PLP_PLAY_SUCCESSFUL:
                // Rotation is unlocked only once playback starts; releasePlayer locks it back to
                // portrait.
                AppDelegate.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppDelegate.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A stop during the 600 ms delay leaves player null, and the view
                                // is then not shown.
                                if (player == null)
                                    return;
                                player.setVisibility(View.VISIBLE);
                            }
                        });
                        sendWebMessage("play", null);
                    }
                }, 600);

                break;

            case CP_CONNECT_STARTING:
                sendWebMessage("status", "connecting");
                break;

            case CP_CONNECT_SUCCESSFUL:
                sendWebMessage("status", "buffering");
                break;

            case CP_CONNECT_FAILED:
                // Suppressed after stop(), because closing the player can itself end the
                // connection.
                if (!stopRequested) {
                    sendWebMessage("connect_failed", "foo");
                }
                break;

            case CP_ERROR_DISCONNECTED:
                // "error" is sent first, then stop() on the UI thread, which sends "stop"; the
                // null check covers a stop that already ran.
                sendWebMessage("error", "");
                AppDelegate.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null)
                            return;
                        stop();
                    }
                });
                break;

            default:
                break;
        }

        return 0;
    }
}
