/*
 * Slider preference whose stored float is the seek bar progress itself, so conversion is the
 * identity apart from rounding.
 */
package android.preferencex;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBarPreferenceDirect extends SeekBarPreferenceBase {
	public SeekBarPreferenceDirect(Context context, AttributeSet attrs) {
		super(context, attrs);

		String attrname = "shift";
		int shift = Integer.parseInt(context.getString(attrs.getAttributeResourceValue("http://custom.com", attrname, 0)));
	}

	@Override
	protected float progressToValue(int progress) {
		return progress;
	}

	@Override
	protected int valueToProgress(float value) {
		// Rounds to the nearest int, so 2.5 becomes progress 3.
		return Math.round(value);
	}
}
