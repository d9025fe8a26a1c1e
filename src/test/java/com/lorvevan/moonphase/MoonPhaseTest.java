/*
 * Drives the MoonPhase activity under Robolectric with requests answered by LunarDataServer. The
 * tests cover today's phase line and image, the error text when connections are refused, the
 * options menu, picking a date and moving from it by flings, long-press toasts, the About dialog
 * and a turn to landscape. Each test gets a fresh activity from start(). The static helpers today,
 * pickDate and whileServiceUnreachable are also used by the other test classes.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import lunardata.LunarDataServer;

@RunWith(RobolectricTestRunner.class)
public class MoonPhaseTest {

	/**
	 * The controller is kept so a test can push a configuration change through this same
	 * activity's lifecycle.
	 */
	private ActivityController<MoonPhase> controller;
	private MoonPhase activity;

	@Before
	public void start() throws Exception {
		// serve() returns at once when http.proxyPort is already set, so the server starts once
		// per JVM and is reachable before setup triggers the first fetch.
		LunarDataServer.serve();
		// The tests read the views right after this, so the first phase line and image must
		// already be drawn when setup() returns.
		controller = Robolectric.buildActivity(MoonPhase.class).setup();
		activity = controller.get();
	}

	private String phaseLine() {
		return ((TextView) activity.findViewById(R.id.textview)).getText().toString();
	}

	private int imageResource() {
		ImageView image = (ImageView) activity.findViewById(R.id.imageview);
		// getCreatedFromResId gives the drawable resource the image was loaded from, so the tests
		// compare resource ids rather than pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Today's date as the date line and the widgets' notification write it. */
	static String today() {
		// Formats with the JVM's default locale and time zone, so the expected text follows
		// wherever the tests run.
		return new SimpleDateFormat("EEE, d MMM yyyy").format(new Date());
	}

	static void pickDate(MoonPhase activity, int year, int month, int day) {
		// Menu.FIRST + 1 is the second item, "Pick a Date", in the order
		// menuHasItsFiveItemsWithIcons checks.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in Calendar, so 0 means January.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click queued on the main looper, so the new date is on screen when
		// pickDate returns.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the check with the app's requests pointed at a closed port. */
	static void whileServiceUnreachable(Runnable check) throws IOException {
		// Keeps the port set by serve() so it can be put back afterwards.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port, and closing the socket at once leaves a port nothing
		// listens on, so requests sent through the proxy setting are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			check.run();
		} finally {
			// Restoring the port in finally lets later tests reach LunarDataServer even if the
			// check fails.
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Sends a down event, three moves and an up to onTouchEvent, each a quarter of the way and 10
	 * ms apart. For example, fromY 300 and toY 500 give moves at 350, 400 and 450 and the up at
	 * 500, 40 ms after the down.
	 */
	private void fling(float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 4; step++) {
			float x = fromX + (toX - fromX) * step / 4, y = fromY + (toY - fromY) * step / 4;
			activity.onTouchEvent(MotionEvent.obtain(down, down + step * 10,
					step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	@Test
	public void showsTodaysPhaseFromTheService() {
		// The line is a phase name followed by " on " and today's date, and the pattern accepts
		// names beginning with any of the listed words.
		assertTrue(phaseLine(), phaseLine().matches("(Waxing|Waning|Full|New|First|Third) \\w+ on " + today()));
		int image = imageResource();
		// This range check assumes every lp_ drawable id lies between the ids of lp_00 and lp_75.
		assertTrue(image >= R.drawable.lp_00 && image <= R.drawable.lp_75);
	}

	@Test
	public void showsTheExceptionWhenTheServiceIsUnreachable() throws Exception {
		whileServiceUnreachable(() -> {
			// updateLunarPhase is called directly because the line shown after setup was fetched
			// before the port was closed.
			activity.updateLunarPhase();
			assertTrue(phaseLine(), phaseLine().startsWith("Exception:\n"));
		});
	}

	@Test
	public void menuHasItsFiveItemsWithIcons() {
		// RoboMenu collects the items onCreateOptionsMenu adds without a real menu host.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		String[] titles = { "Today", "Pick a Date", "Share", "Preferences", "About" };
		int[] icons = { R.drawable.home, R.drawable.calendar, R.drawable.comment, R.drawable.gear, R.drawable.info };
		assertEquals(5, menu.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle());
			assertEquals(icons[i], shadowOf(menu.getItem(i).getIcon()).getCreatedFromResId());
		}
	}

	@Test
	public void pickedDateThenFlingsAndTodayMoveFromIt() {
		pickDate(activity, 2027, 0, 31);
		assertEquals("Waning Crescent on Sun, 31 Jan 2027", phaseLine());
		assertEquals(R.drawable.lp_25, imageResource());

		// A month on from day 31 lands on day 28, the last day of the next month, rather than
		// overflowing. Going back a month keeps day 28.
		fling(100, 300, 100, 500); // down: a month on, kept within February
		assertEquals("Waning Gibbous on Sun, 28 Feb 2027", phaseLine());
		fling(100, 500, 100, 300); // up: a month back
		assertEquals("Waning Gibbous on Thu, 28 Jan 2027", phaseLine());
		// A 200-pixel sideways drag with 10 pixels of vertical drift counts as horizontal. A
		// leftward drag moves one day forward.
		fling(500, 300, 300, 310); // left: a day on
		assertEquals("Waning Gibbous on Fri, 29 Jan 2027", phaseLine());
		fling(300, 300, 500, 310); // right: a day back
		assertEquals("Waning Gibbous on Thu, 28 Jan 2027", phaseLine());
		assertEquals(R.drawable.lp_10, imageResource());

		// Menu.FIRST is "Today", which returns to the current date.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertTrue(phaseLine().endsWith(today()));
	}

	@Test
	public void longPressesToastFromTheThreshold() {
		String[] human = activity.getResources().getStringArray(R.array.humanPoke);
		String[] orc = activity.getResources().getStringArray(R.array.orcPoke);
		// The first two presses show nothing. Toasts start at the third press and walk through the
		// six humanPoke lines, then "..." resets the counter.
		activity.onLongPress(null);
		activity.onLongPress(null);
		assertNull(ShadowToast.getLatestToast());
		for (int i = 0; i < 6; i++) {
			activity.onLongPress(null);
			assertEquals(human[i], ShadowToast.getTextOfLatestToast());
		}
		activity.onLongPress(null);
		assertEquals("...", ShadowToast.getTextOfLatestToast());

		// the counter is back at 0; in orc mode the threshold press gives "..." and then orcPoke
		activity.isOrcMessage = true;
		// Three presses reach the threshold again, which now gives "..." before the five orcPoke
		// lines.
		for (int i = 0; i < 3; i++)
			activity.onLongPress(null);
		assertEquals("...", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++) {
			activity.onLongPress(null);
			assertEquals(orc[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aboutShowsItsTextAndCloses() {
		// Menu.FIRST + 4 is "About".
		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(activity.getString(R.string.about_text),
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
		about.findViewById(R.id.about_close).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void turningTheDeviceRedrawsTheSameDateInLandscape() {
		pickDate(activity, 2027, 0, 31);
		// The "+land" qualifier makes the landscape resources load. The layout check below depends
		// on that, not only on the orientation field.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the configuration change the picked day must still be shown, in the horizontal
		// layout.
		controller.configurationChange(landscape);

		assertEquals("Waning Crescent on Sun, 31 Jan 2027", phaseLine());
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.textview).getParent();
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
	}

}
