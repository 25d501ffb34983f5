/*
 * Tests the language part of the settings screen, reached as the TTS framework reaches it, through
 * the settings intent the engine's meta-data names. Each test first writes voices and creates the
 * service, since the screen's choices depend on what the service enumerates, including
 * TtsService.voiceNames. The screen offers one list for each language, and one for each language
 * and region, that has several voices.
 */
package garmedor.tts;

import static garmedor.tts.TtsActivityTest.voiceFolder;
import static garmedor.tts.TtsActivityTest.writeVoice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TtsEngines;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TtsSettingsActivityTest {
  // starts the settings activity that the engine's meta-data names, as the TTS framework finds it
  static PreferenceFragment openSettings() {
    // Asserting the component checks that the engine's declared settings activity is this class.
    Intent intent = new TtsEngines(RuntimeEnvironment.getApplication()).getSettingsIntent("garmedor.tts");
    assertEquals(TtsSettingsActivity.class.getName(), intent.getComponent().getClassName());
    // setup() takes the activity to resumed, so the committed fragment can be found under
    // android.R.id.content.
    return (PreferenceFragment) Robolectric.buildActivity(TtsSettingsActivity.class, intent).setup().get()
        .getFragmentManager().findFragmentById(android.R.id.content);
  }

  @Test
  public void offersAVoiceChoiceForEachLanguageAndRegionWithSeveralVoices() throws IOException {
    writeVoice(voiceFolder(), "heather", "USEnglish", "heather");
    writeVoice(voiceFolder(), "ryan", "USEnglish", "ryan");
    writeVoice(voiceFolder(), "graham", "British", "graham");
    Robolectric.buildService(TtsService.class).create();
    PreferenceFragment settings = openSettings();

    PreferenceCategory languages = (PreferenceCategory) settings.findPreference("language");
    // Two lists: "eng" with all three voices and "eng-USA" with two. eng-GBR has only graham, so
    // it offers no choice and gets no list.
    assertEquals(2, languages.getPreferenceCount());
    ListPreference english = (ListPreference) languages.getPreference(0);
    assertEquals("eng", english.getKey());
    // Entry values are the full voice ids, sorted.
    assertArrayEquals(new CharSequence[] { "eng-GBR-Graham", "eng-USA-Heather", "eng-USA-Ryan" }, english.getEntryValues());
    ListPreference american = (ListPreference) languages.getPreference(1);
    assertEquals("eng-USA", american.getKey());
    assertArrayEquals(new CharSequence[] { "eng-USA-Heather", "eng-USA-Ryan" }, american.getEntryValues());

    american.performClick(settings.getPreferenceScreen());
    shadowOf(Looper.getMainLooper()).idle();
    // Item 1 is eng-USA-Ryan. Choosing it stores that id under key "eng-USA" and sets the summary
    // to "Ryan (Ryan)".
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("eng-USA-Ryan", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("eng-USA", null));
    assertEquals("Ryan (Ryan)", american.getSummary());
  }

  @Test
  public void removesTheLanguageCategoryWhenThereIsNoChoice() throws IOException {
    writeVoice(voiceFolder(), "heather", "USEnglish", "heather");
    Robolectric.buildService(TtsService.class).create();
    // A single voice leaves no choice, so the whole language category is removed.
    assertNull(openSettings().findPreference("language"));

    // two voices, but no name for either speaker
    writeVoice(voiceFolder(), "ryan", "USEnglish", "ryan");
    Robolectric.buildService(TtsService.class).create();
    // Clearing voiceNames after the service is created leaves two voices without names, and then
    // the category must still be removed.
    TtsService.voiceNames.clear();
    assertNull(openSettings().findPreference("language"));
  }
}
