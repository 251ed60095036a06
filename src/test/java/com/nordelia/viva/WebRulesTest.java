/*
 * Checks the bridge's lower-level rules against a freshly launched AppDelegate, without starting
 * the server. It covers how quoted arguments are read, which URLs are ignored, how callback values
 * are escaped, the floor on the video timeout, and the mu-law encoder's output for fixed inputs.
 * tearDown stops the shared VideoPlayer so the timeout test's player does not carry over.
 */
package com.nordelia.viva;

import static com.nordelia.viva.TestApp.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the bridge jobs rest on. The microphone's 1 s debounce is checked in WebBridgeTest.microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class WebRulesTest {

	@Before
	public void setUp() {
		launch();
	}

	@After
	public void tearDown() {
		VideoPlayer.getInstance().stop();
	}

	@Test
	public void parsesQuotedArgumentsAndIgnoresOtherUrls() {
		// Parentheses and a comma inside quotes stay part of the key and the value rather than
		// ending or splitting the argument list.
		send("viva://put('','k (1)','x, y')");
		send("viva://get('cb','k (1)')");
		assertEquals("javascript:window.cb('x, y')", WebBridgeTest.last());
		scripts.clear();
		send("https://example.org/?viva://getToken('cb')");
		send("viva://getToken");
		assertTrue(scripts.isEmpty());
	}

	@Test
	public void callbackValueIsEscaped() {
		AppUtils.putStringPreference(RuntimeEnvironment.getApplication(), "k", "it's \\ \n\r\u2028");
		send("viva://get('cb','k')");
		assertEquals("javascript:window.cb('it\\'s \\\\ \\n\\r\\u2028')", WebBridgeTest.last());
	}

	@Test
	public void videoTimeoutIsAtLeast15s() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/cam"), new ShadowMediaPlayer.MediaInfo(600000, 0));
		send("viva://playVideo('','http://127.0.0.1/cam','0','0','10','10','0','5000')");
		// a 5 s timeout would stop on the first tick; raised to 15 s it still plays at 15000
		WebBridgeTest.setElapsed(14000);
		WebBridgeTest.awaitSent("fromApp('video.time', '15000')");
		assertTrue(sent("video.stop").isEmpty());
	}

	@Test
	public void muLaw() {
		// Covers zero, a small positive sample and both extremes; Short.MIN_VALUE must give the
		// same byte as -32700.
		assertEquals((byte) 0xFF, AudioRecorder.encodeMuLaw((short) 0));
		assertEquals((byte) 0xCE, AudioRecorder.encodeMuLaw((short) 1000));
		assertEquals((byte) 0x80, AudioRecorder.encodeMuLaw(Short.MAX_VALUE));
		assertEquals((byte) 0x00, AudioRecorder.encodeMuLaw((short) -32700));
		assertEquals((byte) 0x00, AudioRecorder.encodeMuLaw(Short.MIN_VALUE));
	}
}
