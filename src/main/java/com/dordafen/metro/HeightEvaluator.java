/*
 * Animates a view's height: each interpolated value is written to the view's layout height and
 * applied before it is returned to the animator.
 */
package com.dordafen.metro;

import android.view.View;
import android.view.ViewGroup;

public class HeightEvaluator extends IntegerEvaluator {
	private final View view;

	public HeightEvaluator(View v) {
		view = v;
	}

	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = super.evaluate(fraction,startValue, endValue);
		view.setLayoutParams(params);
		return params.height;
	}
}
