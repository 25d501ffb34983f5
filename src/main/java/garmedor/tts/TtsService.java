/*
 * A speech engine service that passes requests from the Android text-to-speech framework to a
 * synthesizer built from the voice-directory path and mode preferences. Startup loads the
 * preferences into fields, creates the synthesizer, whose creation also scans the directory for
 * voices, and registers a receiver that can rebuild it later. The scan fills static voice and name
 * tables that the settings fragment reads, and records the full voice the user picked for each
 * language or region key. Each synthesis call loads the requested language or the picked voice,
 * sends rate, pitch and optional volume and pause settings, then speaks.
 */
package garmedor.tts;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import com.lorrirex.android.tts.AcattsandroidService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TtsService extends TextToSpeechService implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Returned when there is no synthesizer or the synthesizer reports no language.
   */
  private final String[] defaultLanguage = new String[] { "", "", "" };
  private boolean logText;
  String path;
  /**
   * Every language, region and voice key seen by any scan. onSharedPreferenceChanged uses it to
   * tell voice-choice keys from other settings, and it only grows.
   */
  private Set knownVoices = new TreeSet();
  /**
   * Maps a language or region key, such as eng or eng-GBR, to the full voice chosen for it.
   */
  private Map preferredVoices = new HashMap();
  SharedPreferences preferences;
  private final BroadcastReceiver receiver = new TtsReceiver(this);

  private String modeKey;
  String pathKey;

  private String volumeEnabledKey;
  private boolean volumeEnabled;

  private String volumeKey;
  private float defaultVolume;
  private float volume;

  private String rateKey;
  private float defaultRate;
  private float rate;

  private String pitchKey;
  private float defaultPitch;
  private float pitch;

  private String punctuationPauseEnabledKey;
  private boolean punctuationPauseEnabled;

  private String punctuationPauseKey;
  private String defaultPunctuationPause;
  private String punctuationPause;

  private String defaultMode;
  private String mode;

  private String logTextKey;

  private AcattsandroidService synthesizer;

  /**
   * Replaced wholesale by refreshVoices and read by the settings fragment to build its lists.
   */
  static String[] voices = new String[0];
  static Map voiceNames = new HashMap();

  /**
   * Each input row holds framework values and the matching output row holds engine values, with
   * 100 mapping to 100 in both tables.
   */
  static int[] rateInput = { 60, 80, 100, 150, 200 };
  static int[] rateOutput = { 30, 75, 100, 250, 400 };
  static int[] pitchInput = { 10, 55, 100, 145, 190 };
  static int[] pitchOutput = { 70, 85, 100, 115, 130 };

  // Piecewise linear mapping of target from the input scale onto the output scale
  private static double interpolate(int[] input, int[] output, int target) {
    // Clamping keeps the target between the first and last input, so a rate of 40 is treated as 60
    // and gives 30.
    if (target < input[0]) {
      target = input[0];
    } else if (target > input[input.length - 1]) {
      target = input[input.length - 1];
    }
    for (int i = 1; i < input.length; ++i) {
      if (input[i - 1] <= target && target <= input[i]) {
        // Linear within the segment that brackets the target. A rate of 125 lies in 100..150,
        // giving (125-100)*(250-100)/(150-100)+100 = 175.
        return 1.0 * (target - input[i - 1]) * (output[i] - output[i - 1]) / (input[i] - input[i - 1]) + output[i - 1];
      }
    }
    Log.e("ATTS_TtsService", String.format("Wrong transform() = %d", target));
    return 1.0;
  }

  private static void fail(SynthesisCallback callback, String message) {
    Log.e("ATTS_TtsService", message);
    // error comes before done, so the framework sees the request fail and then end.
    callback.error();
    callback.done();
  }

  static synchronized String[] getVoices() {
    return voices;
  }

  private void registerReceivers() {
    IntentFilter filterSD = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    // This filter matches only intents whose data uses the file scheme, which is the scheme
    // media-mounted broadcasts carry for the mount point.
    filterSD.addDataScheme("file");
    registerReceiver(receiver, filterSD);
    IntentFilter filterRUN = new IntentFilter("android.intent.action.RUN");
    // Only senders holding this permission can deliver RUN to the receiver.
    registerReceiver(receiver, filterRUN, "garmedor.tts.permission.RUN", null);
  }

  private void unregisterReceivers() {
    // One receiver object serves both filters, so a single call removes both registrations.
    unregisterReceiver(receiver);
  }

  final void scanVoices() {
    Log.w("ATTS_TtsService", "scanAvailableLanguages()");
    if (synthesizer != null) {
      synthesizer.nRefrehEnumeration();
    }
  }

  final void createSynthesizer() {
    if (synthesizer != null) {
      // The old synthesizer is stopped before it is replaced, and the new one takes the current
      // path and mode.
      synthesizer.stop();
    }
    synthesizer = new AcattsandroidService(path, mode);
    refreshVoices();
  }

  private void loadPreferences() {
    // Must run before createSynthesizer, which reads preferences, path and mode.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    preferences.registerOnSharedPreferenceChangeListener(this);

    volumeEnabledKey = getString(R.string.volume_enabled_key);
    volumeEnabled = preferences.getBoolean(volumeEnabledKey, false);

    volumeKey = getString(R.string.volume_key);
    // Numeric defaults come from string resources and are parsed here, so those resources must
    // hold valid float text.
    defaultVolume = Float.parseFloat(getString(R.string.volume_value));
    volume = preferences.getFloat(volumeKey, defaultVolume);

    rateKey = getString(R.string.rate_key);
    defaultRate = Float.parseFloat(getString(R.string.rate_value));
    rate = preferences.getFloat(rateKey, defaultRate);

    pitchKey = getString(R.string.pitch_key);
    defaultPitch = Float.parseFloat(getString(R.string.pitch_value));
    pitch = preferences.getFloat(pitchKey, defaultPitch);

    punctuationPauseEnabledKey = getString(R.string.punctuation_pause_enabled_key);
    punctuationPauseEnabled = preferences.getBoolean(punctuationPauseEnabledKey, false);

    punctuationPauseKey = getString(R.string.punctuation_pause_key);
    defaultPunctuationPause = getString(R.string.punctuation_pause_value);
    punctuationPause = preferences.getString(punctuationPauseKey, defaultPunctuationPause);

    modeKey = getString(R.string.mode_key);
    defaultMode = getString(R.string.mode_value);
    mode = preferences.getString(modeKey, defaultMode);

    pathKey = getString(R.string.path_key);
    final String pathValue = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.path_value);
    path = preferences.getString(pathKey, pathValue);

    logTextKey = getString(R.string.log_text_key);
    logText = preferences.getBoolean(logTextKey, false);
  }

  private synchronized void refreshVoices() {
    ArrayList engineVoices = VoiceFinder.findVoices(new File(path));
    // An empty scan, for example while storage is absent, keeps the previous voice tables and
    // choices.
    if (engineVoices.isEmpty()) {
      return;
    }
    voiceNames = new HashMap();

    Set newVoices = new TreeSet();
    for (String voice : (ArrayList<String>) engineVoices) {
      String language = voice.substring(0, 3);
      newVoices.add(language);
      String region = voice.substring(0, 7);
      newVoices.add(region);
      newVoices.add(voice);
      // Each speaker id maps to itself, so the fragment shows an entry such as "Alice (Alice)".
      voiceNames.put(voice.substring(8), voice.substring(8));
    }
    // The array is sorted because it comes from a TreeSet, and the fragment relies on prefixes
    // coming before the voices under them.
    voices = (String[]) newVoices.toArray(new String[0]);

    SharedPreferences.Editor edit = preferences.edit();
    // A stored choice naming a voice no longer found is removed, and a valid one goes into
    // preferredVoices. apply writes asynchronously.
    for (Iterator i = newVoices.iterator(); i.hasNext();) {
      String key = (String)i.next();
      knownVoices.add(key);
      String value = preferences.getString(key, null);
      if (value != null) {
        if (!newVoices.contains(value)) {
          edit.remove(key);
        } else {
          preferredVoices.put(key, value);
        }
      }
    }
    edit.apply();
  }

  @Override
  public void onCreate() {
    Log.v("ATTS_TtsService", "onCreate()");
    // Below Ice Cream Sandwich nothing is set up, not even super.onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (synthesizer != null) {
        Log.v("ATTS_TtsService", "synthesisProxy != null");
        synthesizer.stop();
      }
      loadPreferences();
      // Preferences and the synthesizer are ready before the base class is created, and receivers
      // are registered last.
      createSynthesizer();
      super.onCreate();
      registerReceivers();
    }
  }

  @Override
  public void onDestroy() {
    Log.v("ATTS_TtsService", "onDestroy()");
    unregisterReceivers();
    // Undoes the listener registration made in loadPreferences.
    preferences.unregisterOnSharedPreferenceChangeListener(this);
    if (synthesizer != null) {
      synthesizer.stop();
    }
    super.onDestroy();
  }

  @Override
  protected String[] onGetLanguage() {
    String[] language = synthesizer == null ? defaultLanguage : synthesizer.nGetLanguage();
    if (language == null) {
      language = defaultLanguage;
    }
    Log.v("ATTS_TtsService", String.format("onGetLanguage(%s, %s, %s)", language[0], language[1], language[2]));
    return language;
  }

  @Override
  protected int onIsLanguageAvailable(String lang, String country, String variant) {
    int result = synthesizer == null ? TextToSpeech.LANG_NOT_SUPPORTED : synthesizer.nIsLanguageAvailable(lang, country, variant);
    Log.v("ATTS_TtsService", String.format("onIsLanguageAvailable(%s, %s, %s) = %d", lang, country, variant, result));
    return result;
  }

  @Override
  protected int onLoadLanguage(String lang, String country, String variant) {
    int result = TextToSpeech.LANG_NOT_SUPPORTED;
    if (synthesizer != null) {
      String language;
      // Builds the key the settings lists use: eng, eng-GBR, or eng-GBR followed by a variant.
      if ((country == null) || (country.length() <= 0)) {
        language = lang;
      } else {
        language = lang + "-" + country;
      }
      if ((variant != null) && (variant.length() > 0)) {
        language = language + "-" + variant;
      }

      // With no picked voice, the request is loaded as given. A load result of 0 counts as success
      // and is replaced by the availability level.
      String preferred = (String)preferredVoices.get(language);
      if (preferred == null) {
        result = synthesizer.nloadLanguage(lang, country, variant);
        if (result == 0) {
          result = synthesizer.nIsLanguageAvailable(lang, country, variant);
        }
      } else {
        Log.v("ATTS_TtsService", String.format("Loading prefered voice %s", preferred));
        // A picked voice such as eng-GBR-Alice is loaded as language eng, country GBR and variant
        // Alice. Availability is still checked for the triple that was requested.
        String[] parts = preferred.split("-");
        result = synthesizer.nloadLanguage(parts[0], parts[1], parts[2]);
        if (result == 0) {
          result = synthesizer.nIsLanguageAvailable(lang, country, variant);
        }
        // Caps the level at what was asked for. No country gives at most LANG_AVAILABLE (0), and a
        // country without a variant gives at most LANG_COUNTRY_AVAILABLE (1), even though a
        // variant voice was loaded.
        if (country.length() == 0) {
          result = Math.min(result, TextToSpeech.LANG_AVAILABLE);
        } else if (variant.length() == 0) {
          result = Math.min(result, TextToSpeech.LANG_COUNTRY_AVAILABLE);
        }
      }
    }
    Log.v("ATTS_TtsService", String.format("onLoadLanguage(%s, %s, %s) = %d", lang, country, variant, result));
    return result;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    if (rateKey.equals(key)) {
      rate = preferences.getFloat(rateKey, defaultRate);
    } else if (pitchKey.equals(key)) {
      pitch = preferences.getFloat(pitchKey, defaultPitch);
    } else if (volumeEnabledKey.equals(key)) {
      volumeEnabled = preferences.getBoolean(volumeEnabledKey, false);
    } else if (volumeKey.equals(key)) {
      volume = preferences.getFloat(volumeKey, defaultVolume);
    } else if (knownVoices.contains(key)) {
      String value = preferences.getString(key, null);
      preferredVoices.put(key, value);
    } else if (pathKey.equals(key)) {
      // path changes need no action here
    } else if (punctuationPauseEnabledKey.equals(key)) {
      punctuationPauseEnabled = preferences.getBoolean(punctuationPauseEnabledKey, false);
    } else if (punctuationPauseKey.equals(key)) {
      punctuationPause = preferences.getString(punctuationPauseKey, defaultPunctuationPause);
    } else if (modeKey.equals(key)) {
      // Only the field changes here, and the running synthesizer keeps the mode it was built with
      // until the next rebuild.
      mode = preferences.getString(modeKey, defaultMode);
    } else if (logTextKey.equals(key)) {
      logText = preferences.getBoolean(logTextKey, false);
    }
  }

  @Override
  protected void onStop() {
    Log.v("ATTS_TtsService", "onStop()");
    if (synthesizer != null) {
      synthesizer.nStop();
    }
  }

  /**
   * Holds the same service lock as refreshVoices, so a voice rescan and synthesis never overlap.
   */
  @Override
  protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
    if (synthesizer == null) {
      fail(callback, "engine is NULL");
      return;
    }
    String lang = request.getLanguage();
    String country = request.getCountry();
    String variant = request.getVariant();
    int result = onLoadLanguage(lang, country, variant);
    // Negative codes, meaning missing data or not supported, abort the request, while 0 to 2
    // proceed.
    if (result < 0) {
      fail(callback, String.format("loadLanguage(%s, %s, %s) = %d", lang, country, variant, result));
      return;
    }

    // The rate preference scales the mapped value, so a framework rate of 125 with a preference of
    // 1.0 sends 175.
    int rateV = (int)Math.round(rate * interpolate(rateInput, rateOutput, request.getSpeechRate()));
    result = synthesizer.nSetProperty("rate", "" + rateV);
    if (result != 0) {
      fail(callback, String.format("setSpeechRate(%d) = %d", rateV, result));
      return;
    }

    // Pitch works the same way: a framework pitch of 100 maps to 100 and 190 maps to 130, before
    // scaling by the pitch preference.
    int pitchV = (int)Math.round(pitch * interpolate(pitchInput, pitchOutput, request.getPitch()));
    result = synthesizer.nSetProperty("pitch", "" + pitchV);
    if (result != 0) {
      fail(callback, String.format("setPitch(%d) = %d", pitchV, result));
      return;
    }

    if (volumeEnabled) {
      // Volume is sent only while enabled, truncated to an int.
      result = synthesizer.nSetProperty("volume", "" + (int)volume);
      if (result != 0) {
        fail(callback, String.format("setVolume(%d) = %d", (int)volume, result));
        return;
      }
    }

    if (punctuationPauseEnabled) {
      result = synthesizer.nSetProperty("punctuation_pause", punctuationPause);
      if (result != 0) {
        fail(callback, "nSetProperty('punctuation_pause') " + result);
        return;
      }
    }

    String text = request.getText();
    // Text is logged only when the log-text setting is on.
    if (logText) {
      Log.v("ATTS_TtsService", text);
    }

    synthesizer.speak(text, callback);
  }
}
