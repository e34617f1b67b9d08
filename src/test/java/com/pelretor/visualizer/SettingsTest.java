/*
 * Drives the settings screen from the visualizer's menu button under Robolectric, and checks that
 * its choices reach the stored preferences, the visualizer and the about screen. Each test grants
 * notification access first. It then opens the visualizer, follows the intent the menu button
 * starts into a Preferences activity, and taps rows there. A colour picked in the dialog lands
 * both in the stored preferences and in VisualizerActivity's static default colour, which tearDown
 * puts back.
 */
package com.pelretor.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.pelretor.visualizer.utils.NotificationListener;
import com.pelretor.visualizer.view.AboutDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Default shared preferences of the test application: the tests write through it to seed
	 * values and read it to see what the screen stored.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void grantAccess() {
		// The listener's access flag is static, so connecting one freshly built service instance
		// marks access as granted for any activity launched afterwards.
		Robolectric.buildService(NotificationListener.class).create().get().onListenerConnected();
	}

	@After
	public void tearDown() {
		// DEFAULT_COLOR is static and the colour test overwrites it, so it is reset here to keep
		// later tests in the same process from seeing the picked colour.
		VisualizerActivity.DEFAULT_COLOR = 0xFF0094FF;
	}

	/** Opens the settings screen as the visualizer's menu button does. */
	private Preferences openPreferences(ActivityController<VisualizerActivity> visualizer) {
		visualizer.get().findViewById(R.id.menu).performClick();
		Intent started = shadowOf(visualizer.get()).getNextStartedActivity();
		// Fails early if the menu button started anything other than the settings screen.
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Preferences.class, started).setup().get();
	}

	/** Taps the row of the preference with this key. */
	private static void tap(Preferences p, String key) {
		// The preference's order is passed as the row position, which hits the right row only
		// while that order matches the preference's place in the screen's flat list.
		p.getPreferenceScreen().onItemClick(null, null, p.getPreferenceScreen().findPreference(key).getOrder(), 0);
		// Idling runs what the click posted, such as showing a dialog or starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String tabLabel(TabHost tabs, String tag) {
		// Each tab's indicator is a view whose title text view holds the label.
		View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
		return ((TextView) indicator.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void menuOpensSettingsWhoseChangesApplyOnReturn() {
		ActivityController<VisualizerActivity> visualizer = Robolectric.buildActivity(VisualizerActivity.class).setup();
		Preferences p = openPreferences(visualizer);
		// Tapping the checkbox row flips the stored value from its unset default of false to true.
		tap(p, "wakelock");
		assertTrue(prefs.getBoolean("wakelock", false));
		// The visualizer reads preferences again on resume, so the keep-screen-on flag only
		// appears after this pause and resume.
		visualizer.pause().resume();
		assertTrue((visualizer.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void colourPickerOkStoresColourAndCancelKeepsIt() {
		// Seeds a stored colour so the dialog's old centre colour can show that it was read from
		// preferences.
		prefs.edit().putInt("defaultColor", 0xFF2962FF).commit();
		Preferences p = openPreferences(Robolectric.buildActivity(VisualizerActivity.class).setup());
		tap(p, "defaultColor");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPicker picker = dialog.findViewById(R.id.colorPicker1);
		assertEquals(0xFF2962FF, picker.getOldCenterColor());
		picker.setColor(0xFF00C853);
		// The picker's reported colour is the expected value rather than the one passed in; the
		// test only needs it to differ from the stored colour.
		int picked = picker.getColor();
		assertNotEquals(0xFF2962FF, picked);
		// OK must write the picked colour both to preferences and to the static default.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked, prefs.getInt("defaultColor", 0));
		assertEquals(picked, VisualizerActivity.DEFAULT_COLOR);

		tap(p, "defaultColor");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((ColorPicker) dialog.findViewById(R.id.colorPicker1)).setColor(0xFFD50000);
		// Cancel, after choosing another colour, must leave both values at the colour kept by OK.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked, prefs.getInt("defaultColor", 0));
		assertEquals(picked, VisualizerActivity.DEFAULT_COLOR);
	}

	@Test
	public void aboutShowsVersionTabsAndLicensingLinks() {
		Preferences p = openPreferences(Robolectric.buildActivity(VisualizerActivity.class).setup());
		tap(p, "about");
		// The about row starts a separate AboutDialog activity, which is built here from that
		// intent.
		Intent started = shadowOf(p).getNextStartedActivity();
		AboutDialog about = Robolectric.buildActivity(AboutDialog.class, started).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		TabHost tabs = about.findViewById(R.id.tabhost);
		assertEquals("ABOUT", tabLabel(tabs, "Tab1"));
		assertEquals("LICENSING", tabLabel(tabs, "Tab2"));

		ListView list = about.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		// Row 1 of the four licensing rows must start a view intent whose link ends in the tunnel
		// player workaround's path.
		list.performItemClick(null, 1, 1);
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().endsWith("/tunnel_player_workaround"));

		// Checked before the click so that finishing is shown to come from OK.
		assertFalse(about.isFinishing());
		about.findViewById(R.id.ok).performClick();
		assertTrue(about.isFinishing());
	}
}
