/*
 * Checks how MoonPhaseUtils.determineLunarPhase turns a direction and illuminated fraction, or a
 * number of degrees, into an image code from 0 to 75 in steps of 5. A fraction below 0, above 1 or
 * NaN gives -1.
 */
package com.lorvevan.moonphase;

import static org.junit.Assert.assertEquals;

import com.lorvevan.moonphase.domain.LunarPhase;
import com.lorvevan.moonphase.domain.Phase;

import org.junit.Test;

public class MoonPhaseUtilsTest {

	/**
	 * Builds a LunarPhase from the direction and fraction and returns the code determineLunarPhase
	 * picks for it.
	 */
	private static int code(Phase direction, double fraction) {
		LunarPhase phase = new LunarPhase();
		phase.setPhase(direction);
		phase.setPercentage(fraction);
		return MoonPhaseUtils.determineLunarPhase(phase);
	}

	private static void assertCodes(Phase direction, double[] fractions, int[] codes) {
		for (int i = 0; i < fractions.length; i++)
			assertEquals(direction + " " + fractions[i], codes[i], code(direction, fractions[i]));
	}

	@Test
	public void waxingBandsCountDownFromFullToNew() {
		// The two directions meet at code 40 near zero illumination and at code 0 near full. For
		// example, waxing 0.005 and waning 0.005 both give 40.
		assertCodes(Phase.WAXING, new double[] { 1.0, 0.9, 0.75, 0.6, 0.5, 0.4, 0.25, 0.1, 0.005 },
				new int[] { 0, 75, 70, 65, 60, 55, 50, 45, 40 });
	}

	@Test
	public void waningBandsCountDownFromNewToFull() {
		assertCodes(Phase.WANING, new double[] { 0.005, 0.1, 0.3, 0.4, 0.5, 0.6, 0.75, 0.9, 0.995 },
				new int[] { 40, 35, 30, 25, 20, 15, 10, 5, 0 });
	}

	@Test
	public void degreesFrom190To260SplitIntoThirds() {
		// The degrees overload: 200 gives 35, 230 gives 30 and 250 gives 25.
		assertEquals(35, MoonPhaseUtils.determineLunarPhase(200.0));
		assertEquals(30, MoonPhaseUtils.determineLunarPhase(230.0));
		assertEquals(25, MoonPhaseUtils.determineLunarPhase(250.0));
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
