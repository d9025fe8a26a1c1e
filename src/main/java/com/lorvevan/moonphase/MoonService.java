/*
 * Fetches one day's moon data as JSON and turns it into a LunarPhase.
 */
package com.lorvevan.moonphase;

import com.lorvevan.moonphase.domain.LunarPhase;
import com.lorvevan.moonphase.domain.Phase;

import org.json.JSONObject;

public class MoonService {

	private static final String KRISYS_URL = "http://www.lunar-data.example/moonphase/moonphase.php";
		
	/**
	 * month is one-based; time and timezone are always sent as 00. A missing "phase" or
	 * "percentage" key makes org.json throw, and the exception is printed and rethrown.
	 */
	public static LunarPhase getLunarPhase(int year, int month, int day) throws Exception {

		try {

			String url = String
					.format("%s?year=%d&month=%d&day=%d&time=00&timezone=00",
							KRISYS_URL, year, month, day);
			JSONObject obj = RestClient.getJSONObject(url);

			String phase = obj.getString("phase");
			Double percentage = obj.getDouble("percentage");

			LunarPhase lunarphase = new LunarPhase();
			lunarphase.setPercentage(percentage);
			// Case-insensitive match on "waxing"; every other value becomes WANING.
			lunarphase.setPhase((phase.toLowerCase().equals("waxing")) ? Phase.WAXING : Phase.WANING);

			return lunarphase;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

	}

}
