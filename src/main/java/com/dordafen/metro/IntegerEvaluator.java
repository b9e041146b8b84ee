/*
 * Interpolates linearly and truncates toward zero: from 0 to 100 at fraction 0.255 gives 25.
 */
package com.dordafen.metro;

import android.animation.TypeEvaluator;

public class IntegerEvaluator implements TypeEvaluator<Integer> {

	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		return Integer.valueOf((int) (startValue + fraction * (endValue - startValue)));
	}
}
