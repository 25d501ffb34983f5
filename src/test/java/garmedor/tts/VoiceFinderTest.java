/*
 * Checks VoiceFinder.findVoices on a folder whose subfolders each hold a voice's .inf file with
 * quoted lang and speaker lines.
 */
package garmedor.tts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceFinderTest {
  private static void write(File file, String text) throws IOException {
    // Creates the voice's subfolder first, since FileWriter does not create parent folders.
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) {
      out.write(text);
    }
  }

  @Test
  public void skipsHiddenUnknownAndSpeakerlessVoicesAndCapitalisesTheSpeaker() throws IOException {
    File folder = Files.createTempDirectory("voices").toFile();
    write(new File(folder, "a/a.inf"), "lang = \"USEnglish\"\nspeaker = \"hEATHER\"\n");
    write(new File(folder, ".hidden/b.inf"), "lang = \"British\"\nspeaker = \"graham\"\n");
    write(new File(folder, "c/.c.inf"), "lang = \"British\"\nspeaker = \"peter\"\n");
    write(new File(folder, "d/d.inf"), "lang = \"Klingon\"\nspeaker = \"worf\"\n");
    write(new File(folder, "e/e.inf"), "lang = \"German\"\n");
    write(new File(folder, "f/f.txt"), "lang = \"German\"\nspeaker = \"klaus\"\n");
    // Only "a" remains. The ".hidden" folder and the ".c.inf" file are hidden, Klingon has no
    // known language, "e" lacks a speaker and "f" is not an .inf file. The speaker hEATHER becomes
    // Heather in eng-USA-Heather.
    assertEquals(Collections.singletonList("eng-USA-Heather"), VoiceFinder.findVoices(folder));
  }
}
