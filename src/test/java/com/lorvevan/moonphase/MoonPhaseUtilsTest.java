package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;

import com.lorvevan.moonphase.domain.LunarPhase;
import com.lorvevan.moonphase.domain.Phase;

import org.junit.Test;

public class MoonPhaseUtilsTest {

	private static int code(Phase direction, double fraction) {
		LunarPhase phase = new LunarPhase();
		phase.setPhase(direction);
		phase.setPercentage(fraction);
		return MoonPhaseUtils.determineLunarPhase(phase);
	}

	@Test
	public void waxingBandsCountDownFromFullToNew() {
		double[] fractions = { 1.0, 0.9, 0.75, 0.6, 0.5, 0.4, 0.25, 0.1, 0.005 };
		int[] codes = { 0, 75, 70, 65, 60, 55, 50, 45, 40 };
		for (int i = 0; i < fractions.length; i++)
			assertEquals("waxing " + fractions[i], codes[i], code(Phase.WAXING, fractions[i]));
	}

	@Test
	public void waningBandsCountDownFromNewToFull() {
		double[] fractions = { 0.005, 0.1, 0.3, 0.4, 0.5, 0.6, 0.75, 0.9, 0.995 };
		int[] codes = { 40, 35, 30, 25, 20, 15, 10, 5, 0 };
		for (int i = 0; i < fractions.length; i++)
			assertEquals("waning " + fractions[i], codes[i], code(Phase.WANING, fractions[i]));
	}

	@Test
	public void fractionOutsideZeroToOneHasNoPhase() {
		for (Phase direction : Phase.values()) {
			assertEquals(-1, code(direction, -0.01));
			assertEquals(-1, code(direction, 1.01));
			assertEquals(-1, code(direction, Double.NaN));
		}
	}

}
