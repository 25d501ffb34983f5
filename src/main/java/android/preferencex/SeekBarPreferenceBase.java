package android.preferencex;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base class of the SeekBarPreference classes.
 */
public abstract class SeekBarPreferenceBase extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Kept for building the dialog views in onCreateDialogView.
	 */
	private Context context;

	/**
	 * The format used to display summary and dialog text. It has to contain a %f for
	 * displaying the value.
	 */
	private String summaryFormat;
	
	/**
	 * This is the extra message to be displayed in the dialog's view.
	 */
	private String dialogMessage;
	
	/**
	 * This is the actual progress of seek bar. It is some value between 0 and {@code maxProgress}.
	 * It does not correspond in general to the preference value stored in Android preferences.
	 * For that reason, the conversion from and to {@code progress} is left to the extending classes.
	 */
	private int progress;

	/**
	 * This is the default value that is going to be assigned if none is found
	 * in the Android preferences.
	 */
	private float defaultValue;

	/**
	 * This is the max progress, i.e., the max for the seek bar.
	 */
	protected int maxProgress;

	/**
	 * This is the seek bar of this preference. 
	 */
	private SeekBar seekBar;
	
	/**
	 * This is the text showing the current value in the dialog.
	 */
	private TextView valueText;

	/**
	 * Classes extending this one should implement converting the seek bar progress into
	 * the value used in the preferences. It is likely that these two correspond, but we support
	 * non-linear transformations, for example in case you'd like to map the scroll values into
	 * exponentials.
	 * @param progress	the seek bar progress
	 * @return			the value corresponding to {@code progress} in the preferences
	 */
	protected abstract float progressToValue(int progress);

	/**
	 * Converting a certain value from preferences, to a progress in the seek bar. See
	 * the documentation for {@link SeekBarPreferenceBase#progressToValue(int)}.
	 * @param value		the preference value for this option
	 * @return			the progress value in the seek bar which represents {@code value}
	 */
	protected abstract int valueToProgress(float value);

	/**
	 * Reads the text, max and defaultValue attributes as string resources.
	 * @param context
	 * @param attrs	the attributes defined in the XML
	 */
	public SeekBarPreferenceBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		String attrname = "text";
		// Text, max and defaultValue must name string resources; max must parse as an int and
		// defaultValue as a float, or construction throws.
		summaryFormat = context.getString(attrs.getAttributeResourceValue(
						"http://schemas.android.com/apk/res/android", attrname, 0));

		attrname = "max";
		maxProgress = Integer.parseInt(context.getString(attrs.getAttributeResourceValue(
						"http://schemas.android.com/apk/res/android", attrname, 0)));
		
		attrname = "defaultValue";
		defaultValue = Float.parseFloat(context.getString(attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", attrname, 0)));
		
		// Registers the parsed default so onSetInitialValue receives it as a Float when nothing is
		// persisted.
		setDefaultValue(defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (dialogMessage != null) {
			TextView splashText = new TextView(context);
			splashText.setText(dialogMessage);
			layout.addView(splashText);
		}

		if (summaryFormat != null) {
			valueText = new TextView(context);
			valueText.setGravity(Gravity.CENTER_HORIZONTAL);
			valueText.setTextSize(32);
			layout.addView(valueText, params);
		}

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(maxProgress);
		// progress was already set by onSetInitialValue or an earlier OK, so the bar reopens at
		// the last accepted position.
		seekBar.setProgress(progress);
		layout.addView(seekBar, params);
		
		return layout;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// When the dialog is closed using OK the value is stored in the preferences,
		// while it is not stored at exit using cancel or clicking outside.
		if (positiveResult) {
			// Only OK updates the remembered progress, so a cancelled drag does not carry over to
			// the next opening.
			progress = seekBar.getProgress();

			float value = progressToValue(seekBar.getProgress());
			
			if (summaryFormat != null)
				setSummary(String.format(summaryFormat, value));

			// The value is written only when the preference is set to persist; the summary is
			// updated either way.
			if (positiveResult && shouldPersist()) {
				persistFloat(value);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
		if (summaryFormat != null) {
			// The dialog text uses Locale.US formatting, while the summary uses the default
			// locale.
			String t = String.format(Locale.US, summaryFormat, progressToValue(newProgress));
			valueText.setText(t);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValueObject) {
		super.onSetInitialValue(restoreValue, defaultValueObject);
		float value;

		if (restoreValue) {
			// Falls back to the XML default when no value has been stored yet.
			value = getPersistedFloat(defaultValue);
		} else {
			// Without restoring, the default passed in is the Float registered in the constructor.
			value = (Float) defaultValueObject;
		}

		// A default used without restoring is stored right away, so later reads find it.
		if (!restoreValue && shouldPersist()) {
			persistFloat(value);
		}

		// Converts the value back so the seek bar matches it the next time the dialog opens.
		progress = valueToProgress(value);
		if (summaryFormat != null) {
			setSummary(String.format(summaryFormat, value));
		}
	}
}
