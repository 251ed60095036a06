/*
 * Robolectric tests of the lights widget and the on/off strip widget, with their configure screen
 * and refresh broadcasts, against TestApp's server. Two shadows hold the test together: Jobs
 * captures each intent that JobIntentService hands to the scheduler so runJobs can pass it to
 * VivaOnOffStripWidgetUpdateIntentService by hand, and Widgets applies partial updates onto the
 * view the shadow AppWidgetManager keeps. Helpers read labels and backgrounds from a widget's
 * current view, tap a button and wait for its server request, and advance the main looper in 100
 * ms steps while polling. Jobs.work is static, so setUp and every tap clear it.
 */
package com.nordelia.viva.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nordelia.viva.AppUtils;
import com.nordelia.viva.TestApp;
import com.nordelia.viva.gateway.device.DeviceCache;
import com.telekomaustria.smart.home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 22 to 24: the lights widget, the strip widget's setup and its use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetJobsTest.Jobs.class, WidgetJobsTest.Widgets.class})
public class WidgetJobsTest {
	Context ctx;
	ShadowAppWidgetManager widgets;

	/** Keeps the work that JobIntentService.enqueueWork hands to the job scheduler. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		/**
		 * Shared by all instances and tests, which is why setUp clears it.
		 */
		static final List<Intent> work = new ArrayList<>();

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem item) {
			// Recorded before the real enqueue runs, so the scheduler shadow still sees the job.
			work.add(item.getIntent());
			return super.enqueue(job, item);
		}
	}

	/** The host's partial update: its actions go onto the widget's views, and a redraw drops them. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			// Reapplying onto the existing view keeps earlier changes, so a flash shows on top of
			// the last full layout.
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	/** Runs the queued strip updates as the job service would. */
	static void runJobs() {
		// Items are handled in order, each by a newly built service; work queued while one runs is
		// picked up, since the loop checks the list again.
		while (!Jobs.work.isEmpty())
			Robolectric.buildService(VivaOnOffStripWidgetUpdateIntentService.class).create().get().onHandleWork(Jobs.work.remove(0));
	}

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TestApp.startServer();
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		Jobs.work.clear();
	}

	@After
	public void tearDown() {
		TestApp.stopServer();
	}

	static void idle(long ms) {
		// Advances the main looper clock by ms, running delayed tasks that fall due; idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View view(int id, int viewId) {
		return widgets.getViewFor(id).findViewById(viewId);
	}

	String label(int id, int viewId) {
		View v = view(id, viewId);
		// Null when the current layout has no such view; the strip test relies on this for slots
		// the width leaves out.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	int bg(int id, int viewId) {
		// Backgrounds are compared by the resource id they were created from.
		return shadowOf(view(id, viewId).getBackground()).getCreatedFromResId();
	}

	void awaitBg(final int id, final int viewId, final int res) throws Exception {
		// Each poll advances the looper 100 ms, so a timed flash or redraw can happen while
		// waiting.
		TestApp.await(() -> { idle(100); return bg(id, viewId) == res; });
	}

	String tap(int id, int viewId, String request) throws Exception {
		// Cleared first so awaitJobs waits only for work caused by this tap.
		Jobs.work.clear();
		view(id, viewId).performClick();
		// Returns the recorded request text, which ends with the response code, for example "->
		// 200".
		return TestApp.awaitRequest(request);
	}

	/** Waits for the redraw a tap's answer enqueues, and runs it. */
	void awaitJobs() throws Exception {
		TestApp.await(() -> { idle(100); return !Jobs.work.isEmpty(); });
		runJobs();
	}

	/** A strip widget placed minWidth dp wide. */
	int strip(int minWidth) {
		int id = widgets.createWidget(VivaOnOffStripWidget.class, R.layout.viva_on_off_strip_1_widget);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		// Max width is min plus 100 dp; runJobs then runs whatever the options change enqueued.
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth + 100);
		AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, size);
		runJobs();
		return id;
	}

	@Test
	public void lightsWidget() throws Exception {
		int id = widgets.createWidget(VivaLightsWidget.class, R.layout.viva_lights_widget);
		// A good token gets 200, and the "on" button flashes the success background.
		assertTrue(tap(id, R.id.on, "/actions/LIGHTS_ON ").endsWith("-> 200"));
		awaitBg(id, R.id.on, R.drawable.button_success_left);
		// After 500 ms the flash is gone and the plain background is back.
		idle(500);
		assertEquals(R.drawable.button_strip_widget, bg(id, R.id.on));
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The lights widget also schedules the strip widgets' update receiver.
		assertEquals(new ComponentName(ctx, VivaOnOffStripWidgetUpdateReceiver.class),
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent());
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // the flash left the buttons working
		AppUtils.setToken(ctx, "bad");
		// A bad token gets 401, and the "off" button flashes the failed background.
		assertTrue(tap(id, R.id.off, "/actions/LIGHTS_OFF ").endsWith("-> 401"));
		awaitBg(id, R.id.off, R.drawable.button_failed_right);
	}

	@Test
	public void configureStrip() throws Exception {
		final int id = strip(400);
		Activity setup = Robolectric.buildActivity(VivaOnOffStripWidgetConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		final ListFragment list = (ListFragment) ((AppCompatActivity) setup).getSupportFragmentManager().findFragmentById(R.id.onOffFragment);
		TestApp.await(() -> list.getListAdapter() != null);
		ListView rows = list.getListView();
		String labels = "";
		for (int i = 0; i < rows.getChildCount(); i++)
			labels += ((TextView) rows.getChildAt(i).findViewById(R.id.label)).getText() + ",";
		// The rows are listed in the order the gateway's answer yields.
		assertEquals("Front door,Good night,Leaving home,Coffee machine,Hall ceiling,Living room,", labels);
		setup.findViewById(R.id.fab).performClick();
		// Saving with nothing checked shows a toast and keeps the screen open.
		assertEquals(ctx.getString(R.string.viva_on_off_strip_widget_no_items), ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		for (int i : new int[] {0, 1, 2, 3, 4, 5})
			rows.getChildAt(i).findViewById(R.id.check).performClick();
		// Checking a sixth row shows the limit toast and leaves it unchecked, so at most five can
		// be picked.
		assertEquals(ctx.getString(R.string.viva_on_off_strip_widget_max_items), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) rows.getChildAt(5).findViewById(R.id.check)).isChecked());
		// Unchecking rows 1, 2 and 4 leaves Front door and Coffee machine, saved as their device
		// ids.
		for (int i : new int[] {1, 2, 4})
			rows.getChildAt(i).findViewById(R.id.check).performClick();
		setup.findViewById(R.id.fab).performClick();
		assertEquals("dev-lock,dev-plug", VivaOnOffStripWidgetConfigureActivity.loadSelection(ctx, id));
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		runJobs();
		// After the jobs run, the widget shows the saved items in order.
		TestApp.await(() -> "Front door".equals(label(id, R.id.textView01)));
		assertEquals("Coffee machine", label(id, R.id.textView02));

		// a screen left before the gateway answers takes the answer quietly
		final int asked = TestApp.requests("/gateway/info").size();
		Intent again = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The screen is destroyed before the gateway answers; the sleep and idle below deliver the
		// late answer, and the test passes if nothing throws.
		Robolectric.buildActivity(VivaOnOffStripWidgetConfigureActivity.class, again).create().start().stop().destroy();
		TestApp.await(() -> TestApp.requests("/gateway/info").size() > asked);
		Thread.sleep(300);
		idle(0);
		// a failed request says so
		TestApp.stopServer();
		// With the server down, the gateway request fails and a toast reports it.
		Robolectric.buildActivity(VivaOnOffStripWidgetConfigureActivity.class, again).setup();
		TestApp.await(() -> ctx.getString(R.string.viva_on_off_strip_widget_load_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void stripWidget() throws Exception {
		final int id = strip(200);
		// At 200 dp only the first three of these four fit.
		VivaOnOffStripWidgetConfigureActivity.saveSelection(ctx, id, "dev-plug,dev-lock,preset-away,dev-bulb");
		ctx.sendBroadcast(new Intent(ctx, VivaOnOffStripWidgetUpdateReceiver.class));
		idle(0);
		runJobs();
		// Slot 1 shows dev-plug's label, slot 2 dev-lock's and slot 3 preset-away's.
		TestApp.await(() -> "Coffee machine".equals(label(id, R.id.textView01)));
		// 200 dp hold three of the four
		assertEquals("Front door,Leaving home,null", label(id, R.id.textView02) + "," + label(id, R.id.textView03) + "," + view(id, R.id.imageButton04));
		assertEquals(R.drawable.preset, shadowOf(((ImageView) view(id, R.id.imageButton03)).getDrawable()).getCreatedFromResId());
		assertFalse(DeviceCache.load(ctx).getDevice("dev-plug").isOn());
		// Tapping a device that is off sends "on", and the redraw that follows stores it as on in
		// DeviceCache.
		assertTrue(tap(id, R.id.imageButton01, "/actions/on ").contains("device=dev-plug"));
		awaitJobs();
		assertTrue(DeviceCache.load(ctx).getDevice("dev-plug").isOn());
		// The same lock button sends unlock and then lock as its state alternates.
		assertTrue(tap(id, R.id.imageButton02, "/actions/unlock ").contains("device=dev-lock"));
		awaitJobs();
		assertTrue(tap(id, R.id.imageButton02, "/actions/lock ").contains("device=dev-lock"));
		tap(id, R.id.imageButton03, "/presets/preset-away?do=apply ");
		// Applying a preset flashes the success background.
		awaitBg(id, R.id.imageButton03, R.drawable.button_success);
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // the flash left the labels
		assertEquals("Coffee machine", label(id, R.id.textView01));
		awaitJobs();
		AppUtils.setToken(ctx, "bad");
		// With a bad token, the request gets 401 and the button flashes the failed background.
		assertTrue(tap(id, R.id.imageButton01, "/actions/off ").endsWith("-> 401"));
		awaitBg(id, R.id.imageButton01, R.drawable.button_failed);
		// refreshes: a resize to 2 spans shows two, user present redraws at the host's 200 dp
		AppUtils.setToken(ctx, "test-token");
		// A resize broadcast of 2 by 1 spans fits two items, so slot 3 disappears.
		ctx.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", id)
				.putExtra("widgetspanx", 2).putExtra("widgetspany", 1));
		idle(0);
		runJobs();
		TestApp.await(() -> view(id, R.id.imageButton03) == null && "Front door".equals(label(id, R.id.textView02)));
		// On user present the widget redraws at 200 dp, and slot 3 comes back.
		ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(0);
		runJobs();
		TestApp.await(() -> view(id, R.id.imageButton03) != null);
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(ctx, VivaOnOffStripWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle(0);
		// Deleting the widget removes its saved selection and layout, which then loads as 0.
		assertNull(VivaOnOffStripWidgetConfigureActivity.loadSelection(ctx, id));
		assertEquals(0, VivaOnOffStripWidgetUpdateIntentService.loadLayout(ctx, id));
		// six picked: the first five fill the five slots
		final int six = strip(400);
		// Six items at 400 dp: the first five fill the five slots, so preset-away lands in slot 5.
		VivaOnOffStripWidgetConfigureActivity.saveSelection(ctx, six, "dev-plug,dev-bulb,dev-ceiling,dev-lock,preset-away,preset-night");
		VivaOnOffStripWidgetUpdateIntentService.enqueueLiveUpdate(ctx, new int[] {six}, null);
		runJobs();
		TestApp.await(() -> "Leaving home".equals(label(six, R.id.textView05)));
		// signed out: the bare five-slot layout
		AppUtils.clearToken(ctx);
		int out = widgets.createWidget(VivaOnOffStripWidget.class, R.layout.viva_on_off_strip_1_widget);
		runJobs();
		assertNotNull(view(out, R.id.imageButton05));
		assertEquals("", label(out, R.id.textView01));
	}
}
