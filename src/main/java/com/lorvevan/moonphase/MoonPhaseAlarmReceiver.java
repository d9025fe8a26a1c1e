package com.lorvevan.moonphase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the widgets' daily alarm. It hands the refresh on to both widget kinds, whose
 * onReceive handle ACTION_UPDATE_MOONPHASE_GUI.
 */
public class MoonPhaseAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(MoonPhaseUtils.ACTION_UPDATE_MOONPHASE_GUI));
	}

}
