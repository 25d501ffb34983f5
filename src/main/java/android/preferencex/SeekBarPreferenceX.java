/*
 * Slider preference for floats on a base-2 scale. Progress is mapped onto an exponent by the line
 * through (x0, y0) and (x1, y1) read from custom attributes, and the stored value is two to that
 * power. valueToProgress inverts this with a log2 and the reverse line, then clamps to the x
 * range.
 */
package android.preferencex;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SeekBarPreference for float data.
 */
public class SeekBarPreferenceX extends SeekBarPreferenceBase {

	/**
	 * X coordinate of point 0
	 */
	protected int progressMin;
	
	/**
	 * Y coordinate of point 0
	 */
	protected int valueMin;
	
	/**
	 * X coordinate of point 1
	 */
	protected int progressMax;
	
	/**
	 * Y coordinate of point 1.
	 */
	protected int valueMax;

	public SeekBarPreferenceX(Context context, AttributeSet attrs) {
		super(context, attrs);

		String attrname = "x0";
		progressMin = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(
						"http://custom.com", attrname, 0)));
		
		attrname = "y0";
		valueMin = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(
						"http://custom.com", attrname, 0)));

		attrname = "x1";
		progressMax = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(
						"http://custom.com", attrname, 1)));

		attrname = "y1";
		valueMax = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(
						"http://custom.com", attrname, 1)));

	}
	
	/**
	 * Straight line through (x0, y0) and (x1, y1) evaluated at x; the int fields are widened to
	 * double so the slope is not truncated.
	 */
	private static double interpolate(double x0, double x1, double y0, double y1, double x) {
		return y0 + (y1 - y0) / (x1 - x0) * (x - x0);
	}

	@Override
	protected float progressToValue(int progress) {
		double v = interpolate(progressMin, progressMax, valueMin, valueMax, progress);
		float fv = (float) Math.pow(2, v);
		return fv;
	}

	@Override
	protected int valueToProgress(float value) {
		// log2 of the value; 1e-10 compensates for floating-point imprecision
		// (e.g. 1.999999 where 2 is expected)
		double log = Math.log(value) / Math.log(2);
		log += 1e-10;

		// With x0=0, y0=-2, x1=8, y1=2, value 1 gives log near 0 and progress 4; results outside
		// [x0, x1] are clamped to the ends.
		int p = (int) Math.round(interpolate(valueMin, valueMax, progressMin, progressMax, log));
		if (p < progressMin) {
			p = progressMin;
		} else if (p > progressMax) {
			p = progressMax;
		}
		return p;
	}
}
