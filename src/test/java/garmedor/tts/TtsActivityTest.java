/*
 * Tests how TtsActivity answers the framework's check-data and sample-text intents. The helpers
 * voiceFolder and writeVoice are shared with the other tests: they lay out voices on external
 * storage the way the engine reads them.
 */
package garmedor.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {
  /**
   * The folder under external storage whose name is the path_value string resource, where tests
   * put their voices.
   */
  static File voiceFolder() {
    return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.path_value));
  }

  /**
   * Each voice is a subfolder holding a file with the same name plus ".inf", with quoted lang and
   * speaker lines.
   */
  static void writeVoice(File folder, String name, String lang, String speaker) throws IOException {
    File dir = new File(folder, name);
    dir.mkdirs();
    try (FileWriter out = new FileWriter(new File(dir, name + ".inf"))) {
      out.write("lang = \"" + lang + "\"\nspeaker = \"" + speaker + "\"\n");
    }
  }

  private static Activity start(String action) {
    // create() is enough, because the activity answers the intent in onCreate and finishes there.
    return Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get();
  }

  @Test
  public void checkDataListsTheVoicesOfTheVoiceFolder() throws IOException {
    writeVoice(voiceFolder(), "heather", "USEnglish", "heather");
    writeVoice(voiceFolder(), "graham", "British", "graham");
    Activity activity = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
    // USEnglish heather gives eng, eng-USA and eng-USA-Heather, while British graham adds eng-GBR
    // and eng-GBR-Graham. The list is sorted and holds eng once, although both voices share it.
    assertEquals(Arrays.asList("eng", "eng-GBR", "eng-GBR-Graham", "eng-USA", "eng-USA-Heather"),
        shadowOf(activity).getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void checkDataFailsWithoutVoices() {
    Activity activity = start(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, shadowOf(activity).getResultCode());
    // With no voices the result is FAIL, and the voice list is present but empty rather than null.
    assertTrue(shadowOf(activity).getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).isEmpty());
  }

  @Test
  public void sampleTextIsReturned() {
    Activity activity = start(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
    assertEquals("This is an example of speech synthesis.",
        shadowOf(activity).getResultIntent().getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT));
  }
}
