/*
 * Shows the engine's settings screen by putting a TtsPreferenceFragment in place of the activity's
 * whole content view.
 */
package garmedor.tts;

import android.app.Activity;
import android.os.Bundle;

public class TtsSettingsActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getFragmentManager().beginTransaction().replace(android.R.id.content, new TtsPreferenceFragment()).commit();
  }
}
