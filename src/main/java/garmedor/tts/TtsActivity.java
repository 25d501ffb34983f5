/*
 * Answers the two text-to-speech framework queries that start this activity, then finishes at once
 * without showing a screen. A voice-data check scans the voice directory named by the shared path
 * preference and returns every language, region and full voice id it finds. A sample-text request
 * returns a string resource.
 */
package garmedor.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class TtsActivity extends Activity {
  private void writeSampleText() {
    final Intent returnData = new Intent();
    returnData.putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, getString(R.string.sampleText));
    // The sample text travels in the extra, and LANG_AVAILABLE is used as the result code.
    setResult(TextToSpeech.LANG_AVAILABLE, returnData);
  }

  private void reportVoiceData() {
    final Intent returnData = new Intent();
    final ArrayList availableVoices = getAvailableLanguages();
    returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, availableVoices);
    returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, new ArrayList());
    // The check passes only when at least one id was found, and the unavailable list is always
    // empty.
    setResult(availableVoices.size() > 0 ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, returnData);
  }

  private File getVoiceDirectory() {
    // With readAgain false, XML defaults are written only once, so a path the user set is kept.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    final String pathValue = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.path_value);
    final String path = preferences.getString(getString(R.string.path_key), pathValue);
    return new File(path);
  }

  private ArrayList getAvailableLanguages() {
    Log.v("ATTS_TtsActivity", "getAvailableLanguages()");
    ArrayList voices = VoiceFinder.findVoices(getVoiceDirectory());
    if (voices.isEmpty()) {
      return new ArrayList();
    }

    // The TreeSet drops duplicates and sorts the ids: eng-GBR-Alice and eng-USA-Bob give eng,
    // eng-GBR, eng-GBR-Alice, eng-USA, eng-USA-Bob.
    TreeSet languages = new TreeSet();
    for (String voice : (ArrayList<String>) voices) {
      String language = voice.substring(0, 3);
      languages.add(language);
      String region = voice.substring(0, 7);
      languages.add(region);
      languages.add(voice);
    }
    return new ArrayList(languages);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String action = this.getIntent().getAction();
    if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(action)) {
      reportVoiceData();
    } else if (TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT.equals(action)) {
      writeSampleText();
    }
    // Runs for every action, so an unrecognised action finishes without a result being set.
    finish();
  }
}
