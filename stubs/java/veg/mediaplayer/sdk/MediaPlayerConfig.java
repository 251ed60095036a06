// Stand-in for the video player SDK's MediaPlayerConfig: the settings VideoPlayer passes to Open.
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {

	public enum LogLevel {
		NONE
	}

	private String connectionUrl;
	private long startOffset;

	/** The platform player keeps its own log; the SDK's log levels have nothing to set there. */
	public static void setLogLevelForNativePart(LogLevel level) {
	}

	public static void setLogLevelForMediaPart(LogLevel level) {
	}

	public void setConnectionUrl(String url) {
		connectionUrl = url;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	/** Start position in ms; MediaPlayer seeks there once prepared. */
	public void setStartOffest(long offset) {
		startOffset = offset;
	}

	public long getStartOffset() {
		return startOffset;
	}

	// Tuning of the SDK's own engine. The platform player picks the protocol from the URL and
	// does its own buffering, decoding and rendering, so these have nothing to set.

	public void setConnectionNetworkProtocol(int protocol) {
	}

	public void setConnectionDetectionTime(int ms) {
	}

	public void setConnectionBufferingTime(int ms) {
	}

	public void setFadeOnStart(int ms) {
	}

	public void setDecodingType(int type) {
	}

	public void setRendererType(int type) {
	}

	public void setSynchroEnable(int enable) {
	}

	public void setSendKeepAlive(int enable) {
	}

	public void setDataReceiveTimeout(int ms) {
	}
}
