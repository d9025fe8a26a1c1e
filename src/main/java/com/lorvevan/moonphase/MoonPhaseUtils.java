/*
 * Turns lunar data into one of sixteen step codes, 0 to 75 in steps of 5, and maps a code to a
 * phase name, a drawable and an image address. Code 0 is Full Moon, 20 Third Quarter, 40 New Moon
 * and 60 First Quarter; moving forward from new moon the code runs 40, 45 … 75, then 0, 5 … 35 and
 * back to 40. The widgets pass the result of determineLunarPhase(LunarPhase) to toLunarPhaseString
 * and getLunarPhaseImage, so -1 acts as the shared "no phase" value.
 */
package com.lorvevan.moonphase;

import com.lorvevan.moonphase.domain.LunarPhase;
import com.lorvevan.moonphase.domain.Phase;

public class MoonPhaseUtils {

	/**
	 * Broadcast action that each widget's onReceive answers by redrawing every placed widget of
	 * its own kind.
	 */
	public static final String ACTION_UPDATE_MOONPHASE_GUI = "ACTION_UPDATE_MOONPHASE_GUI";
	/**
	 * Action set on the daily alarm intent aimed at MoonPhaseAlarmReceiver.
	 */
	public static final String ACTION_UPDATE_MOONPHASE = "ACTION_UPDATE_MOONPHASE";

	/**
	 * Ranges are inclusive and tested in order, so a value on a shared edge takes the earlier
	 * branch: waxing 0.99 gives 0, not 75. Example: waxing 0.75 falls in 0.55–0.99, fails the 0.82
	 * test, passes 0.69–0.82 and gives 70; waning 0.30 gives 30. Any phase other than WAXING, null
	 * included, uses the waning table.
	 */
	public static int determineLunarPhase(LunarPhase lunarphase) {

		if (lunarphase.getPhase() == Phase.WAXING) {

			// Unboxing makes a null percentage throw NullPointerException at the first comparison.
			Double percentage = lunarphase.getPercentage();

			if (percentage >= 0.99 && percentage <= 1.00)
				return 0;
			if (percentage >= 0.55 && percentage <= 0.99) {
				if (percentage >= 0.82 && percentage <= 0.99)
					return 75;
				else if (percentage >= 0.69 && percentage <= 0.82)
					return 70;
				else
					return 65;
			} else if (percentage >= 0.45 && percentage <= 0.55)
				return 60;
			else if (percentage >= 0.01 && percentage <= 0.45) {
				if (percentage >= 0.32 && percentage <= 0.45)
					return 55;
				else if (percentage >= 0.19 && percentage <= 0.32)
					return 50;
				else
					return 45;
			} else if (percentage >= 0.00 && percentage <= 0.01)
				return 40;

		} else {

			Double percentage = lunarphase.getPercentage();

			if (percentage >= 0.00 && percentage <= 0.01)
				return 40;
			if (percentage >= 0.01 && percentage <= 0.45) {
				// Waning crescent steps split at 0.245 and 0.335, while the waxing side splits at
				// 0.19 and 0.32.
				if (percentage >= 0.01 && percentage <= 0.245)
					return 35;
				else if (percentage >= 0.245 && percentage <= 0.335)
					return 30;
				else
					return 25;
			} else if (percentage >= 0.45 && percentage <= 0.55)
				return 20;
			else if (percentage >= 0.55 && percentage <= 0.99) {
				if (percentage >= 0.55 && percentage <= 0.69)
					return 15;
				else if (percentage >= 0.69 && percentage <= 0.82)
					return 10;
				else
					return 5;
			} else if (percentage >= 0.99 && percentage <= 1.00)
				return 0;
		}

		// Reached only for fractions below 0, above 1, or NaN, since NaN fails every comparison.
		return -1;
	}

	/**
	 * Codes fall as the angle rises: 0 (Full Moon) covers 350–10, 40 (New Moon) covers 170–190,
	 * and each 70-degree span between quarters holds three steps of about 23.33 degrees. Every
	 * non-NaN angle lands in a branch, because negatives pass angle <= 10 and anything past 360
	 * passes angle >= 350; for example 45 degrees gives 70.
	 */
	public static int determineLunarPhase(double angle) //angle is in degrees up to 360
	{
		if (angle >= 350.00 || angle <= 10.00)
			return 0;
		if (angle >= 10.00 && angle <= 80.00) {
			if (angle >= 10.00 && angle <= 33.33)
				return 75;
			else if (angle >= 33.33 && angle <= 56.66)
				return 70;
			else
				return 65;
		} else if (angle >= 80.00 && angle <= 100.00)
			return 60;
		else if (angle >= 100.00 && angle <= 170.00) {
			if (angle >= 100.00 && angle <= 123.33)
				return 55;
			else if (angle >= 123.33 && angle <= 146.66)
				return 50;
			else
				return 45;
		} else if (angle >= 170.00 && angle <= 190.00)
			return 40;
		else if (angle >= 190.00 && angle <= 260.00) {
			if (angle >= 190.00 && angle <= 213.33)
				return 35;
			else if (angle >= 213.33 && angle <= 236.66)
				return 30;
			else
				return 25;
		} else if (angle >= 260.00 && angle <= 280.00)
			return 20;
		else if (angle >= 280.00 && angle <= 350.00) {
			if (angle >= 280.00 && angle <= 303.33)
				return 15;
			else if (angle >= 303.33 && angle <= 326.66)
				return 10;
			else
				return 5;
		}

		// Only NaN gets here.
		return -1;
	}

	public static String toLunarPhaseString(int lunarphase) {
		String result = "";

		switch (lunarphase) {
		case 0:
			result = "Full Moon";
			break;
		case 5:
		case 10:
		case 15:
			result = "Waning Gibbous";
			break;
		case 20:
			result = "Third Quarter";
			break;
		case 25:
		case 30:
		case 35:
			result = "Waning Crescent";
			break;
		case 40:
			result = "New Moon";
			break;
		case 45:
		case 50:
		case 55:
			result = "Waxing Crescent";
			break;
		case 60:
			result = "First Quarter";
			break;
		case 65:
		case 70:
		case 75:
			result = "Waxing Gibbous";
			break;

		default:
			// Fallback label for -1 and for any code off the 5-step grid.
			result = "AAAA HOOOOOOO";
		}

		return result;
	}

	/**
	 * Returns the drawable id named after the zero-padded code, or -1 for any value outside the
	 * sixteen codes.
	 */
	public static int getLunarPhaseImage(int lunarphase) {
		int result = -1;

		switch (lunarphase) {
		case 0:
			result = R.drawable.lp_00;
			break;
		case 5:
			result = R.drawable.lp_05;
			break;
		case 10:
			result = R.drawable.lp_10;
			break;
		case 15:
			result = R.drawable.lp_15;
			break;
		case 20:
			result = R.drawable.lp_20;
			break;
		case 25:
			result = R.drawable.lp_25;
			break;
		case 30:
			result = R.drawable.lp_30;
			break;
		case 35:
			result = R.drawable.lp_35;
			break;
		case 40:
			result = R.drawable.lp_40;
			break;
		case 45:
			result = R.drawable.lp_45;
			break;
		case 50:
			result = R.drawable.lp_50;
			break;
		case 55:
			result = R.drawable.lp_55;
			break;
		case 60:
			result = R.drawable.lp_60;
			break;
		case 65:
			result = R.drawable.lp_65;
			break;
		case 70:
			result = R.drawable.lp_70;
			break;
		case 75:
			result = R.drawable.lp_75;
			break;
		default:
			result = -1;
		}

		return result;

	}

	public static String getLunarPhaseLink(int lunarphase) {
		final String HOST = "http://www.phase-images.example/apps/moonphase/phases/";
		// %02d pads one-digit codes, so 5 gives lp_05.png, matching the drawable names.
		String url = String.format("%slp_%02d.png", HOST, lunarphase);

		return url;

	}

}
