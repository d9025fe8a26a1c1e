/*
 * Checks that the switches on MoonPhasePreferences change MoonPhase once that screen returns a
 * result, and that a saved showdetails switch applies from the first draw. LunarDataServer is
 * started before each test. Each test builds its own activity because the second writes a
 * preference before the activity exists.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lunardata.LunarDataServer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private MoonPhase activity;

	@Before
	public void start() throws Exception {
		LunarDataServer.serve();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void eachSwitchChangesTheMainScreenOnReturn() {
		activity = Robolectric.buildActivity(MoonPhase.class).setup().get();
		// A fixed day makes the illuminated percentage and the image known in advance.
		MoonPhaseTest.pickDate(activity, 2027, 0, 17);
		SharedPreferences saved = activity.getSharedPreferences("MOONPHASE", Context.MODE_PRIVATE);
		// Saves a token and an expiry for the logout switch to clear.
		saved.edit().putString("fb_access_token", "token").putLong("fb_access_expires", 1).commit();

		// Menu.FIRST + 3 opens the preferences screen for a result. Its started intent is reused
		// to build that screen.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		MoonPhasePreferences screen = Robolectric.buildActivity(MoonPhasePreferences.class, intent).setup().get();
		assertEquals(4, screen.getPreferenceScreen().getPreferenceCount());
		for (String key : new String[] { "showtext", "showdetails", "southernHemisphere", "facebooklogout" }) {
			CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
			// Each of the four boxes is flipped from its current state, so every switch changes
			// whatever its default is.
			box.setChecked(!box.isChecked());
		}
		// Delivering RESULT_OK is what makes the activity read the switches again.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

		// The phase line is empty because showtext was switched.
		assertEquals("", text(R.id.textview));
		// A fraction of 0.6710 is shown rounded to 67%.
		assertEquals("67% illuminated", text(R.id.textview2)); // the stand-in gives 0.6710 for 17 Jan 2027
		ImageView image = (ImageView) activity.findViewById(R.id.imageview);
		// the southern image is a rotated copy of lp_65, not the resource itself
		assertNotEquals(R.drawable.lp_65, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The equal intrinsic width ties the shown image to lp_65 even though its resource id
		// differs.
		assertEquals(activity.getResources().getDrawable(R.drawable.lp_65).getIntrinsicWidth(),
				image.getDrawable().getIntrinsicWidth());
		// The logout switch removed both saved values and was itself set back to false.
		assertNull(saved.getString("fb_access_token", null));
		assertFalse(saved.contains("fb_access_expires"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("facebooklogout", true));
	}

	@Test
	public void savedDetailsShowFromTheStart() {
		// Written before the activity is built, so the details line must come from the first draw
		// rather than from a returned result.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showdetails", true).commit();
		activity = Robolectric.buildActivity(MoonPhase.class).setup().get();
		assertTrue(text(R.id.textview2), text(R.id.textview2).matches("\\d+% illuminated"));
	}

}
