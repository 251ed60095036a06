/*
 * Robolectric tests of three widget rules: a device response parsed into a DeviceCache and looked
 * up by id, the layout the on-off strip update service picks for widget 7 from item count and
 * width, and OnOffListAdapter keeping at most five items checked, also through recycled rows.
 */
package com.nordelia.viva.widgets;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.nordelia.viva.AppUtils;
import com.nordelia.viva.gateway.device.CachedDevice;
import com.nordelia.viva.gateway.device.CachedDevice.DeviceType;
import com.nordelia.viva.gateway.device.DeviceCache;
import com.nordelia.viva.gateway.device.DeviceResponse;
import com.nordelia.viva.widgets.onoffconfig.OnOffItem;
import com.nordelia.viva.widgets.onoffconfig.OnOffListAdapter;
import com.telekomaustria.smart.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void buildDeviceCacheAndLookUp() {
		// Single quotes parse because Gson.fromJson reads leniently.
		String devices = "{'devices':[{'id':'p','functionType':'ON_OFF','label':'P','product':{'types':['PLUG']}},"
				+ "{'id':'l','functionType':'ON_OFF','label':'L','product':{'types':['LIGHT']}},{'id':'s','functionType':'SMART_LIGHT','label':'S'},"
				+ "{'id':'k','functionType':'LOCK','label':'K','product':{'control':'LOCK','types':[]}},"
				+ "{'id':'d','functionType':'ON_OFF','label':'D','disconnected':true,'product':{'types':[]}},{'id':'m','functionType':'MOTION','label':'M'}],"
				+ "'presets':[{'id':'a','label':'A','type':'SHORTCUT'},{'id':'b','label':'B','type':'SCENE'}],"
				+ "'states':[{'deviceId':'p','key':'ON_OFF','value':'1'},{'deviceId':'k','key':'LOCKED','value':'1'},{'deviceId':'d','key':'ON_OFF','value':'1'},"
				+ "{'deviceId':'s','key':'ON_OFF','value':'0'},{'deviceId':'l','key':'LOCKED','value':'1'}]}";
		new Gson().fromJson(devices, DeviceResponse.class).buildDeviceCache(ctx);
		// An empty response built afterwards must leave the devices of the first one in place, as
		// the lookups below show.
		new Gson().fromJson("{}", DeviceResponse.class).buildDeviceCache(ctx);
		DeviceCache cache = DeviceCache.load(ctx);
		String seen = "";
		for (String id : new String[] {"p", "l", "s", "k", "d", "a", "m", "b"}) {
			CachedDevice device = cache.getDevice(id);
			seen += device == null ? id + ":- " : id + ":" + device.getType() + (device.isOn() ? "+ " : " ");
		}
		// Worked out: l is ON_OFF_LIGHT from its LIGHT product type but off, its state being
		// LOCKED, not ON_OFF; d is off despite ON_OFF 1 because it is disconnected; shortcut a
		// becomes PRESET; motion m and scene b are not cached.
		assertEquals("p:ON_OFF+ l:ON_OFF_LIGHT s:SMART_LIGHT k:LOCK+ d:ON_OFF a:PRESET m:- b:- ", seen);
		List<String> ids = new ArrayList<>();
		for (CachedDevice device : cache.getDevicesByIds("k,x,p,k, a"))
			ids.add(device.getId());
		// Unknown x is skipped, the repeated k is kept, and ' a' with its space finds nothing
		// though a is cached.
		assertEquals("[k, p, k]", ids.toString());
		assertTrue(cache.getDevicesByIds(null).isEmpty());
	}

	/**
	 * Saves the selection for widget id 7, runs one cached update with min and max width both
	 * minWidth, and returns the layout the service stored.
	 */
	int layout(String selection, int minWidth) {
		VivaOnOffStripWidgetConfigureActivity.saveSelection(ctx, 7, selection);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
		Robolectric.buildService(VivaOnOffStripWidgetUpdateIntentService.class).create().get().onHandleWork(
				new Intent("com.nordelia.viva.ACTION_UPDATE").putExtra("appWidgetIds", new int[] {7})
						.putExtra("com.nordelia.viva.WIDGET_OPTIONS", size).putExtra("com.nordelia.viva.FROM_CACHE", true));
		return VivaOnOffStripWidgetUpdateIntentService.loadLayout(ctx, 7);
	}

	@Test
	public void stripLayoutFromWidthAndCount() {
		AppUtils.setToken(ctx, "t");
		assertEquals(R.layout.viva_on_off_strip_5_widget, layout("a,b,c,d,e,f", 400));
		assertEquals(R.layout.viva_on_off_strip_3_widget, layout("a,b,c,d,e", 200));
		// Four items switch from the three-item to the four-item layout between widths 259 and
		// 260; six items get the five-item layout.
		assertEquals(R.layout.viva_on_off_strip_4_widget, layout("a,b,c,d", 260));
		assertEquals(R.layout.viva_on_off_strip_3_widget, layout("a,b,c,d", 259));
		assertEquals(R.layout.viva_on_off_strip_2_widget, layout("a,b", 400));
		// A single item at width 64 yields 0 rather than a layout id.
		assertEquals(0, layout("a", 64));
		assertEquals(R.layout.viva_on_off_strip_3_widget, layout("a,b,c", 0));
	}

	@Test
	public void listCapsAtFive() {
		List<OnOffItem> items = new ArrayList<>();
		for (int i = 0; i < 7; i++)
			items.add(new OnOffItem("L" + i, "d" + i, DeviceType.ON_OFF, i < 5));
		OnOffListAdapter adapter = new OnOffListAdapter(ctx, items);
		FrameLayout parent = new FrameLayout(ctx);
		View row = adapter.getView(5, null, parent);
		row.findViewById(R.id.label).performClick();
		row.findViewById(R.id.check).performClick();
		assertFalse(items.get(5).isChecked());
		// With five checked, neither the label nor the checkbox of the sixth item checks it; a
		// max-items toast appears instead.
		assertEquals(ctx.getString(R.string.viva_on_off_strip_widget_max_items), ShadowToast.getTextOfLatestToast());
		// a recycled row's icon flips the item it now shows
		adapter.getView(0, row, parent).findViewById(R.id.controlIcon).performClick();
		adapter.getView(6, row, parent).findViewById(R.id.label).performClick();
		String checked = "";
		for (OnOffItem item : items)
			checked += item.isChecked() ? "x" : "-";
		// Item 0, unchecked by the icon, freed a place, so item 6 could be checked while item 5
		// stayed off.
		assertEquals("-xxxx-x", checked);
	}
}
