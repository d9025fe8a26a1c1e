/*
 * Smaller twin of MoonPhaseWidget with the same alarm, fetch, notification and click wiring, but
 * built on the mainwidgetsmall layout and its imageview_widget_small view. Both providers build an
 * identical ACTION_UPDATE_MOONPHASE alarm intent, so enabling either kind schedules or replaces
 * the one daily alarm, and it is cancelled once no widget of either kind remains. A redraw, from
 * onUpdate or an ACTION_UPDATE_MOONPHASE_GUI broadcast, calls updateDate, fetches today's data
 * from MoonService, maps it with MoonPhaseUtils and pushes one RemoteViews to the ids being
 * updated. Failures surface as an error notification.
 */
package com.lorvevan.moonphase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lorvevan.moonphase.domain.LunarPhase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MoonPhaseWidgetSmall extends AppWidgetProvider {

	/**
	 * Filled by updateDate; mMonth is zero-based and is raised by one only for the MoonService
	 * request.
	 */
	int mYear, mMonth, mDay;
	/**
	 * Holds today with hour and minute forced to 00:01; startAlarm reads it for the first trigger
	 * time.
	 */
	Calendar c;
	AlarmManager alarmManager;
	Intent moonPhaseIntent;
	PendingIntent pendingAlarmIntent, pendingMoonPhaseActivity;

	/**
	 * Date pattern for the notification text, formatted in the default locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");

	/**
	 * Must match MoonPhaseWidget.initializeAlarm in receiver, action, request code and flags; any
	 * difference would give each provider its own alarm.
	 */
	private void initializeAlarm(Context context) {
		Intent intentAlarm = new Intent(context, MoonPhaseAlarmReceiver.class);
		intentAlarm.setAction(MoonPhaseUtils.ACTION_UPDATE_MOONPHASE);
		pendingAlarmIntent = PendingIntent.getBroadcast(context, 0,
				intentAlarm, 0);
	}

	private void deinitializeAlarm(Context context) {
		// Each broadcast gets a fresh provider instance, so rebuild the alarm handles
		if (alarmManager == null)
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		if (pendingAlarmIntent == null)
			initializeAlarm(context);
		// Removes the alarm even when the other provider set it, since cancel compares the
		// intents.
		if (alarmManager != null && pendingAlarmIntent != null)
			alarmManager.cancel(pendingAlarmIntent);
	}

	/**
	 * First fires one minute after c's 00:01, then every day; relies on onEnabled having set both
	 * alarm handles.
	 */
	private void startAlarm() {
		updateDate();

		alarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis()
				+ (1 * 60 * 1000), AlarmManager.INTERVAL_DAY, pendingAlarmIntent);
	}

	@Override
	public void onDisabled(Context context) {

		// The alarm is shared, so it stays while widgets of the other kind are still placed.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, MoonPhaseWidget.class)).length == 0)
			deinitializeAlarm(context);

		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {

		// Both alarm handles must be set before startAlarm runs.
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		initializeAlarm(context);
		startAlarm();

		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With a null intent neither the custom action nor the framework dispatch runs.
		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals(MoonPhaseUtils.ACTION_UPDATE_MOONPHASE_GUI)) {
					
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(context);
					// The GUI broadcast carries no ids, so they are read from AppWidgetManager for
					// this provider only.
					ComponentName thisAppWidget = new ComponentName(
							context.getPackageName(), MoonPhaseWidgetSmall.class.getName());
					int[] appWidgetIds = appWidgetManager
							.getAppWidgetIds(thisAppWidget);

					// The small layout, whose image view id differs from the large widget's.
					RemoteViews remoteViews = new RemoteViews(
							context.getPackageName(), R.layout.mainwidgetsmall);				

					updateLunarPhase(remoteViews, context, appWidgetManager,
							appWidgetIds);
					registerEvents(remoteViews, context, appWidgetIds);

					appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
				}
			}

			// Lets AppWidgetProvider route update, enable and disable broadcasts to the overrides.
			super.onReceive(context, intent);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Framework-driven refresh with the given ids, through the same steps as the custom
		// broadcast.
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.mainwidgetsmall);

		updateLunarPhase(remoteView, context, appWidgetManager, appWidgetIds);
		registerEvents(remoteView, context, appWidgetIds);

		appWidgetManager.updateAppWidget(appWidgetIds, remoteView);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void updateLunarPhase(RemoteViews remoteViews, Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// On failure the error notification takes the place of the phase one, and the RemoteViews
		// keeps no image change.
		try {
			updateDate();
			
			// Example: a December date has MONTH 11 and is requested as month 12.
			LunarPhase lunarphase = MoonService.getLunarPhase(mYear, mMonth + 1,
					mDay);
			GregorianCalendar cal = new GregorianCalendar(mYear, mMonth, mDay);

			int intLunarPhase = MoonPhaseUtils.determineLunarPhase(lunarphase);

			showLunarPhaseText(remoteViews, context, appWidgetManager,
					intLunarPhase, cal);

			showLunarPhaseImage(remoteViews, intLunarPhase);

		} catch (Exception ex) {
			showErrorText(remoteViews, context, appWidgetManager, ex);
		}

	}

	/**
	 * Must run before the date fields or c are read; the request uses the device's local date.
	 */
	private void updateDate() {
		c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 1);
	}
	
	private void showLunarPhaseText(RemoteViews remoteViews, Context context,
			AppWidgetManager appWidgetManager, int intLunarPhase, GregorianCalendar cal) {

		String ns = Context.NOTIFICATION_SERVICE;

		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		CharSequence tickerText = contentTitle + " Updated";
		long when = System.currentTimeMillis();
		int icon = R.drawable.icon;

		Notification notification = new Notification(icon, tickerText, when);

		// For example "Full Moon @ " followed by the sdf date.
		CharSequence contentText = MoonPhaseUtils.toLunarPhaseString(intLunarPhase) + " @ " + sdf.format(cal.getTime());

		Intent notificationIntent = new Intent("Moon Phase Updated");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		// Same id as the error path and the large widget, so only the latest of these
		// notifications is shown.
		int notificationId = 1;
		mNotificationManager
				.notify(notificationId, notification);
		
	}
	
	private void showErrorText(RemoteViews remoteViews, Context context,
			AppWidgetManager appWidgetManager, Exception ex) {

		String ns = Context.NOTIFICATION_SERVICE;

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		CharSequence tickerText = "Moon Phase: Something bad happened";
		long when = System.currentTimeMillis();
		int icon = R.drawable.icon;

		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = context.getResources().getString(R.string.app_name);
		// A null exception message appears as "null".
		CharSequence contentText = "Exception: " + ex.getMessage();
		Intent notificationIntent = new Intent("Moon Phase Error Notified");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		int notificationId = 1;
		mNotificationManager
				.notify(notificationId, notification);
	}

	private void showLunarPhaseImage(RemoteViews remoteViews, int lunarphase) {

		// Maps the code to a drawable through MoonPhaseUtils.
		int resourceId = MoonPhaseUtils.getLunarPhaseImage(lunarphase);

		remoteViews.setImageViewResource(R.id.imageview_widget_small, resourceId);

	}

	private void registerEvents(RemoteViews remoteViews, Context context,
			int[] appWidgetIds) {

		moonPhaseIntent = new Intent(context, MoonPhase.class);

		// Same request code and flags as the large widget, so both click actions share one
		// PendingIntent.
		pendingMoonPhaseActivity = PendingIntent.getActivity(context, 0,
				moonPhaseIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.imageview_widget_small,
				pendingMoonPhaseActivity);
	}

}
