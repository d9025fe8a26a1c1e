/*
 * Drives the two widget providers, MoonPhaseWidget and MoonPhaseWidgetSmall, through Robolectric's
 * AppWidgetManager and AlarmManager shadows. A new widget of either kind must show today's phase
 * image, post notification 1 with the phase name and date, and open MoonPhase when clicked. The
 * daily alarm set by onEnabled must redraw both kinds and last while either kind remains. A
 * refused connection must appear in the notification. Expected values come from MoonService and
 * MoonPhaseUtils asked for today, answered by LunarDataServer.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import lunardata.LunarDataServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private Application context;
	private ShadowAppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	@Before
	public void start() throws Exception {
		LunarDataServer.serve();
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private int todaysPhase() throws Exception {
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 month MoonService takes;
		// January's 0 becomes 1.
		return MoonPhaseUtils.determineLunarPhase(MoonService.getLunarPhase(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is where the widget update posts its text.
		Notification notification = shadowOf(manager).getNotification(1);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private ImageView image(int widgetId) {
		// getViewFor returns the widget's root view, which in both layouts is the ImageView cast
		// here.
		return (ImageView) widgets.getViewFor(widgetId);
	}

	private void updateShowsTodayAndOpensMoonPhase(Class<? extends AppWidgetProvider> provider, int layout)
			throws Exception {
		// createWidget runs the provider's update, so the image and notification are set when it
		// returns.
		int id = widgets.createWidget(provider, layout);
		int phase = todaysPhase();
		assertEquals(MoonPhaseUtils.getLunarPhaseImage(phase),
				shadowOf(image(id).getDrawable()).getCreatedFromResId());
		// The notification reads as the phase name, " @ ", then today's date.
		assertEquals(MoonPhaseUtils.toLunarPhaseString(phase) + " @ "
				+ MoonPhaseTest.today(), notificationText());

		// A click on the image must start MoonPhase through the intent the update attached.
		image(id).performClick();
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(MoonPhase.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void largeWidgetShowsTodayAndOpensMoonPhase() throws Exception {
		updateShowsTodayAndOpensMoonPhase(MoonPhaseWidget.class, R.layout.mainwidget);
	}

	@Test
	public void smallWidgetShowsTodayAndOpensMoonPhase() throws Exception {
		updateShowsTodayAndOpensMoonPhase(MoonPhaseWidgetSmall.class, R.layout.mainwidgetsmall);
	}

	@Test
	public void dailyAlarmRefreshesBothWidgetsUntilTheLastIsRemoved() throws Exception {
		new MoonPhaseWidget().onEnabled(context);
		new MoonPhaseWidget().onDisabled(context); // no widget of either kind is left
		// With no widget of either kind left, onDisabled leaves no alarm scheduled.
		assertNull(alarms.peekNextScheduledAlarm());

		int large = widgets.createWidget(MoonPhaseWidget.class, R.layout.mainwidget);
		int small = widgets.createWidget(MoonPhaseWidgetSmall.class, R.layout.mainwidgetsmall);
		widgets.getAppWidgetProviderFor(large).onEnabled(context);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// onEnabled schedules a repeating alarm one day apart.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// The images are cleared first, so the checks below show that the alarm redrew them.
		image(large).setImageDrawable(null);
		image(small).setImageDrawable(null);
		// The alarm's receiver rebroadcasts ACTION_UPDATE_MOONPHASE_GUI. Idling the looper lets
		// both providers handle it.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		int phaseImage = MoonPhaseUtils.getLunarPhaseImage(todaysPhase());
		assertEquals(phaseImage, shadowOf(image(large).getDrawable()).getCreatedFromResId());
		assertEquals(phaseImage, shadowOf(image(small).getDrawable()).getCreatedFromResId());

		widgets.getAppWidgetProviderFor(large).onDisabled(context); // the small one stays
		// The alarm survives because a small widget still exists.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void unreachableServiceIsNotified() throws Exception {
		MoonPhaseTest.whileServiceUnreachable(() -> {
			// The widget is created while connections are refused, so its update's exception text
			// ends up in the notification.
			widgets.createWidget(MoonPhaseWidget.class, R.layout.mainwidget);
			assertTrue(notificationText(), notificationText().startsWith("Exception: "));
		});
	}

}
