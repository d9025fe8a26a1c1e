/*
 * Exercises the Share menu of MoonPhase. The email and SMS choices open chooser intents carrying
 * the phase line, and the Facebook choice opens FacebookPostActivity, whose post and cancel
 * buttons are checked against the com.facebook.android Facebook class. Before each test,
 * AsyncTasks run on the calling thread, SocialManager gets a fresh Facebook object, and a fixed
 * day is picked. A token saved in the "MOONPHASE" preferences shows whether a sign-in took place.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import lunardata.LunarDataServer;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * The phase line the picked day yields, which every share choice must carry.
	 */
	private static final String LINE = "Waning Crescent on Sun, 31 Jan 2027";

	private MoonPhase activity;
	private SharedPreferences saved;

	@Before
	public void start() throws Exception {
		LunarDataServer.serve();
		// With Runnable::run as the executor, an AsyncTask's background work runs inside the click
		// that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SocialManager.instance().setFacebook(new Facebook("test-app"));
		activity = Robolectric.buildActivity(MoonPhase.class).setup().get();
		saved = activity.getSharedPreferences("MOONPHASE", Context.MODE_PRIVATE);
		MoonPhaseTest.pickDate(activity, 2027, 0, 31);
	}

	/**
	 * Menu.FIRST + 2 is "Share". The choice indexes its list: 0 is Facebook, 1 email and 2 SMS.
	 */
	private Intent share(int choice) {
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the view and returns what the Facebook stand-in printed meanwhile. */
	private static String click(View view) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for an auto-flushing buffer, so everything Facebook.request prints
		// lands in it.
		System.setOut(new PrintStream(printed, true));
		try {
			view.performClick();
			// Idling runs the task's results posted back to the main looper before the output is
			// read.
			ShadowLooper.idleMainLooper();
		} finally {
			// Restoring in finally keeps later output visible even if the click throws.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void emailOpensAChooserWithTheAppNameAndPhaseLine() {
		Intent chooser = share(1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Moon Phase", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(LINE, email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsOpensAChooserWithTheAppNameBeforeThePhaseLine() {
		Intent chooser = share(2);
		assertEquals("Send SMS", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:", sms.getDataString());
		// The SMS body puts the app name and " - " before the phase line.
		assertEquals("Moon Phase - " + LINE, sms.getStringExtra("sms_body"));
	}

	@Test
	public void facebookSignsInOnceAndPostsTheEditedLine() {
		Intent intent = share(0);
		// The intent started for the Facebook choice is reused to build the post screen.
		FacebookPostActivity post = Robolectric.buildActivity(FacebookPostActivity.class, intent).setup().get();
		EditText box = (EditText) post.findViewById(R.id.facebookpostbox);
		assertEquals(LINE, box.getText().toString());
		box.setText(LINE + ". Look up!");

		String printed = click(post.findViewById(R.id.postbutton));
		// Facebook.request prints the method and path, then one "key = value" line per parameter
		// sorted by key, so the message and picture can be searched separately.
		assertTrue(printed, printed.contains("POST me/feed"));
		assertTrue(printed, printed.contains("message = " + LINE + ". Look up!"));
		// The picture is the link for code 25, the image code of the picked day.
		assertTrue(printed, printed.contains("picture = " + MoonPhaseUtils.getLunarPhaseLink(25)));
		assertTrue(post.isFinishing());
		// authorize saved a token, so a sign-in happened on this first post.
		String token = saved.getString("fb_access_token", null);
		assertNotNull(token);

		// a new session object: the second post restores the saved token instead of signing in
		SocialManager.instance().setFacebook(new Facebook("test-app"));
		FacebookPostActivity again = Robolectric.buildActivity(FacebookPostActivity.class, intent).setup().get();
		// authorize makes a token from a random UUID. An unchanged token therefore shows that the
		// second post reused the saved one without signing in again.
		assertTrue(click(again.findViewById(R.id.postbutton)).contains("POST me/feed"));
		assertEquals(token, saved.getString("fb_access_token", null));
	}

	@Test
	public void facebookFailureOrRejectionKeepsThePostOpen() {
		// null makes request throw IOException, and the other answer is a JSON error body. Both
		// must keep the screen open, show the failure toast and leave the text as it was.
		for (final String answer : new String[] { null, "{\"error\":{\"message\":\"rejected\"}}" }) {
			SocialManager.instance().setFacebook(new Facebook("test-app") {
				@Override
				public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
					if (answer == null)
						throw new IOException("network is unreachable");
					return answer;
				}
			});
			FacebookPostActivity post = Robolectric.buildActivity(FacebookPostActivity.class, share(0)).setup().get();
			click(post.findViewById(R.id.postbutton));
			assertFalse(post.isFinishing());
			assertEquals("Posting to Facebook Wall failed", ShadowToast.getTextOfLatestToast());
			assertEquals(LINE, ((EditText) post.findViewById(R.id.facebookpostbox)).getText().toString());
		}
	}

	@Test
	public void facebookCancelClosesWithoutPosting() {
		FacebookPostActivity post = Robolectric.buildActivity(FacebookPostActivity.class, share(0)).setup().get();
		// An empty capture means request was never called, and the null token means no sign-in
		// happened.
		assertEquals("", click(post.findViewById(R.id.cancelbutton)));
		assertTrue(post.isFinishing());
		assertNull(saved.getString("fb_access_token", null));
	}

	@Test
	public void loginAuthorizesThroughTheStandIn() {
		// Nothing is saved at first. authorize completes at once, so login alone makes the session
		// authorized.
		assertFalse(SocialManager.instance().isAuthorized(saved));
		SocialManager.instance().login(activity, saved);
		assertTrue(SocialManager.instance().isAuthorized(saved));
	}

}
