package com.nordelia.viva;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class StartTest {

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	@Test
	public void tokenRoundTrip() throws Exception {
		TestApp.startServer();
		TestApp.launch();
		TestApp.send("viva://getToken('cb')");
		assertEquals("javascript:window.cb('test-token')", TestApp.scripts.get(TestApp.scripts.size() - 1));
		
	}
}
