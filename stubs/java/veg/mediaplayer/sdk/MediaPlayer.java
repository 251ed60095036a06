// Stand-in for the video player SDK's MediaPlayer view: hands the URL on to android.media.MediaPlayer
// and shows the picture on a SurfaceView.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaPlayer extends FrameLayout {

	public interface MediaPlayerCallback {
		/** Raw data; the platform player gives none, so this is never called. */
		int OnReceiveData(ByteBuffer buffer, int size, long time);

		/** notify is a PlayerNotifyCodes value. */
		int Status(int notify);
	}

	public enum PlayerState {
		Opening, Started, Stopped, Closed
	}

	public enum PlayerNotifyCodes {
		CP_CONNECT_STARTING(1),
		CP_CONNECT_SUCCESSFUL(2),
		CP_CONNECT_FAILED(3),
		CP_ERROR_DISCONNECTED(4),
		PLP_PLAY_SUCCESSFUL(5);

		private final int value;

		PlayerNotifyCodes(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Null for a value that is no code. */
		public static PlayerNotifyCodes forValue(int value) {
			for (PlayerNotifyCodes code : values()) {
				if (code.value == value) {
					return code;
				}
			}
			return null;
		}
	}

	private final SurfaceView surfaceView;
	private android.media.MediaPlayer player;
	private MediaPlayerCallback callback;
	private volatile PlayerState state = PlayerState.Closed;
	private boolean prepared;

	public MediaPlayer(Context context) {
		super(context);
		surfaceView = new SurfaceView(context);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (player != null) {
					player.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (player != null) {
					player.setDisplay(null);
				}
			}
		});
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * Reports CP_CONNECT_STARTING at once; the platform player's events (on the looper of the
	 * calling thread, or the main looper) then bring CP_CONNECT_SUCCESSFUL and PLP_PLAY_SUCCESSFUL,
	 * CP_CONNECT_FAILED, or CP_ERROR_DISCONNECTED.
	 */
	public void Open(final MediaPlayerConfig config, MediaPlayerCallback callback) {
		this.callback = callback;
		state = PlayerState.Opening;
		prepared = false;
		report(PlayerNotifyCodes.CP_CONNECT_STARTING);

		final android.media.MediaPlayer mp = new android.media.MediaPlayer();
		player = mp;
		try {
			mp.setDataSource(config.getConnectionUrl());
		} catch (IOException | RuntimeException e) {
			Close();
			report(PlayerNotifyCodes.CP_CONNECT_FAILED);
			return;
		}
		SurfaceHolder holder = surfaceView.getHolder();
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			mp.setDisplay(holder);
		}
		mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer ready) {
				if (player != mp) {
					return;
				}
				prepared = true;
				report(PlayerNotifyCodes.CP_CONNECT_SUCCESSFUL);
				if (config.getStartOffset() > 0) {
					mp.seekTo((int) config.getStartOffset());
				}
				mp.start();
				state = PlayerState.Started;
				report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
			}
		});
		mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer failed, int what, int extra) {
				if (player != mp) {
					return true;
				}
				// The platform player is now in its error state, where stop() is not allowed.
				boolean wasPrepared = prepared;
				prepared = false;
				state = PlayerState.Stopped;
				report(wasPrepared ? PlayerNotifyCodes.CP_ERROR_DISCONNECTED : PlayerNotifyCodes.CP_CONNECT_FAILED);
				return true;
			}
		});
		mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer done) {
				if (player == mp) {
					state = PlayerState.Stopped;
				}
			}
		});
		mp.prepareAsync();
	}

	public void Stop() {
		if (player != null && prepared) {
			player.stop();
			prepared = false;
		}
		if (player != null) {
			state = PlayerState.Stopped;
		}
	}

	public void Close() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		state = PlayerState.Closed;
	}

	private void report(PlayerNotifyCodes code) {
		if (callback != null) {
			callback.Status(code.getValue());
		}
	}
}
