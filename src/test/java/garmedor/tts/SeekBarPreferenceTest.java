/*
 * Tests the seek-bar preferences of the settings screen. Each test opens the screen through
 * openSettings, clicks a preference to show its dialog, finds the SeekBar inside that dialog,
 * moves it and presses a dialog button. It then checks the float in the default SharedPreferences
 * and the preference summary.
 */
package garmedor.tts;

import static garmedor.tts.TtsSettingsActivityTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  private PreferenceFragment settings;

  /**
   * Depth-first search of the view tree that returns the first SeekBar in child order, or null
   * when the tree holds none.
   */
  private static SeekBar findSeekBar(View view) {
    if (view instanceof SeekBar) {
      return (SeekBar) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
        SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private SeekBar open(String key) {
    // Clicking the preference shows its dialog, so the latest dialog is the one just opened.
    settings.findPreference(key).performClick(settings.getPreferenceScreen());
    return findSeekBar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  private static void press(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // Idling the main looper runs the work posted by the click, such as saving the value and
    // dismissing the dialog, before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void rateStoresTheMappedValueOnOkAndNothingOnCancel() {
    settings = openSettings();
    SeekBar bar = open("rate");
    // Progress 4 is where the rate bar starts when nothing is stored; progress 8 is its top and
    // maps to 4.00.
    assertEquals(4, bar.getProgress());
    bar.setProgress(8);
    // The label is the bar's first sibling, and it follows the bar as it moves, before any button
    // is pressed.
    assertEquals("Rate: 4.00", ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(4.0f, preferences.getFloat("rate", 0), 0);
    assertEquals("Rate: 4.00", settings.findPreference("rate").getSummary());

    // Moving the bar to 0 and then cancelling must leave both the stored 4.0 and the summary
    // untouched.
    open("rate").setProgress(0);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(4.0f, preferences.getFloat("rate", 0), 0);
    assertEquals("Rate: 4.00", settings.findPreference("rate").getSummary());
  }

  @Test
  public void volumeStoresItsProgress() {
    settings = openSettings();
    open("volume").setProgress(50);
    press(DialogInterface.BUTTON_POSITIVE);
    // Volume is stored as the progress itself, so progress 50 gives 50f.
    assertEquals(50f, preferences.getFloat("volume", 0), 0);
  }

  @Test
  public void storedValuesOutsideTheRangeReopenAtTheNearestEnd() {
    // 100 lies above the rate range and 0.01 below the pitch range, so the bars open clamped at
    // progress 8 and 0.
    preferences.edit().putFloat("rate", 100f).putFloat("pitch", 0.01f).commit();
    settings = openSettings();
    assertEquals(8, open("rate").getProgress());
    // Cancelling closes the rate dialog without storing the clamped value.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(0, open("pitch").getProgress());
  }
}
