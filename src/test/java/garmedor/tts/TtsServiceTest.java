/*
 * Tests TtsService through its ITextToSpeechService binder, as a client app would use it. Before
 * each test it writes three voices, creates the service, binds to it and registers one callback.
 * speak queues an utterance and blocks until the callback reports its end, collecting audio per
 * utterance id. The engine's native methods are shadowed: they produce a tone whose length follows
 * the text and rate and whose loudness follows volume. Callbacks arrive on the service's synthesis
 * thread, so the state they touch is volatile or concurrent.
 */
package garmedor.tts;

import static garmedor.tts.TtsActivityTest.voiceFolder;
import static garmedor.tts.TtsActivityTest.writeVoice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import com.lorrirex.android.tts.AcattsandroidService;
import com.lorrirex.android.tts.ShadowAcattsandroidService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
  /**
   * Holds one utterance's audio and how it ended; the latch lets the test thread wait for the
   * synthesis thread.
   */
  static class Utterance {
    final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    final CountDownLatch ended = new CountDownLatch(1);
    /**
     * "success", "stop" or "error". It is written before the latch counts down, so it can be read
     * after await returns.
     */
    volatile String end;

    // the largest sample of the 16-bit little-endian audio
    int peak() {
      byte[] bytes = audio.toByteArray();
      int peak = 0;
      // A trailing odd byte is ignored.
      for (int i = 0; i + 1 < bytes.length; i += 2) {
        // Low byte first, then high byte; the short cast keeps 16 bits with their sign. For
        // example bytes 0x18 and 0xFC give 0xFC18, which is -1000, so 1000 counts.
        peak = Math.max(peak, Math.abs((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8))));
      }
      return peak;
    }
  }

  /**
   * Keyed by utterance id so that each callback finds its own record.
   */
  private final Map<String, Utterance> utterances = new ConcurrentHashMap<>();
  /**
   * One binder token names this client in setCallback, speak and stop.
   */
  private final IBinder caller = new Binder();
  /**
   * One-shot flag: when set, the first audio chunk of the next utterance triggers a stop.
   */
  private volatile boolean stopOnAudio;
  private static final String RUN_PERMISSION = "garmedor.tts.permission.RUN";
  private ServiceController<TtsService> controller;
  private ITextToSpeechService service;
  private SharedPreferences preferences;

  private final ITextToSpeechCallback callback = new ITextToSpeechCallback.Stub() {
    // Records the ending, then releases the speak call that waits on the latch.
    private void end(String id, String how) {
      utterances.get(id).end = how;
      utterances.get(id).ended.countDown();
    }

    @Override public void onStart(String id) {}
    @Override public void onSuccess(String id) { end(id, "success"); }
    @Override public void onStop(String id, boolean started) { end(id, "stop"); }
    @Override public void onError(String id, int code) { end(id, "error"); }
    @Override public void onBeginSynthesis(String id, int rate, int format, int channels) {}
    @Override public void onRangeStart(String id, int start, int end, int frame) {}

    @Override
    public void onAudioAvailable(String id, byte[] audio) throws RemoteException {
      utterances.get(id).audio.write(audio, 0, audio.length);
      if (stopOnAudio) {
        // Cleared before stopping, so that only the first chunk stops the speech.
        stopOnAudio = false;
        // Stopping from inside the audio callback ends the utterance while synthesis is still
        // running; the engine checks its stopped flag between samples.
        service.stop(caller);
      }
    }
  };

  @Before
  public void startService() throws Exception {
    writeVoice(voiceFolder(), "heather", "USEnglish", "heather");
    writeVoice(voiceFolder(), "ryan", "USEnglish", "ryan");
    writeVoice(voiceFolder(), "graham", "British", "graham");
    // onBind is called directly with the engine intent to get the binder a client would get.
    controller = Robolectric.buildService(TtsService.class).create();
    service = ITextToSpeechService.Stub.asInterface(controller.get().onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
    // The callback is registered for caller before any speak, since the ends are reported to the
    // callback set for that caller.
    service.setCallback(caller, callback);
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // the RUN broadcast's sender holds the engine's signature permission
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RUN_PERMISSION);
  }

  private Utterance speak(String text, String lang, String country) throws Exception {
    // Ids run u0, u1 and on, and they are unique because each call adds one entry.
    String id = "u" + utterances.size();
    Utterance utterance = new Utterance();
    utterances.put(id, utterance);
    Bundle params = new Bundle();
    params.putString(TextToSpeech.Engine.KEY_PARAM_LANGUAGE, lang);
    params.putString(TextToSpeech.Engine.KEY_PARAM_COUNTRY, country);
    // speak returns SUCCESS once the utterance is queued, even for a language that later fails, as
    // the French case shows.
    assertEquals(TextToSpeech.SUCCESS, service.speak(caller, text, TextToSpeech.QUEUE_ADD, params, id));
    // Fails the test if the utterance gets no ending within 30 seconds.
    assertTrue(utterance.ended.await(30, TimeUnit.SECONDS));
    return utterance;
  }

  // polls for up to five seconds: the service loads and stops on its synthesis thread
  private static boolean eventually(Callable<Boolean> condition) throws Exception {
    // At most 100 polls of 50 ms each, about five seconds; the final call also checks once after
    // the last sleep.
    for (int i = 0; i < 100 && !condition.call(); ++i) {
      Thread.sleep(50);
    }
    return condition.call();
  }

  /**
   * Sends the RUN broadcast, with no path extra when path is null, and idles the main looper so
   * that the receiver runs before the test asserts.
   */
  private void run(String path) {
    Intent intent = new Intent("android.intent.action.RUN");
    if (path != null) {
      intent.putExtra("path", path);
    }
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void speaksInAnAvailableLanguageAndFailsInAnother() throws Exception {
    Utterance spoken = speak("Hello, world.", "eng", "USA");
    assertEquals("success", spoken.end);
    assertTrue(spoken.audio.size() > 0);
    Utterance french = speak("Bonjour.", "fra", "FRA");
    // No voice serves French, so the utterance ends in error with no audio.
    assertEquals("error", french.end);
    assertEquals(0, french.audio.size());
  }

  @Test
  public void answersLanguageQueriesAndLoadsThePreferredVoice() throws Exception {
    // Language alone gives LANG_AVAILABLE, adding USA gives COUNTRY, and adding Ryan gives
    // COUNTRY_VAR; French is NOT_SUPPORTED.
    assertEquals(TextToSpeech.LANG_AVAILABLE, service.isLanguageAvailable("eng", "", ""));
    assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.isLanguageAvailable("eng", "USA", ""));
    assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.isLanguageAvailable("eng", "USA", "Ryan"));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.isLanguageAvailable("fra", "FRA", ""));

    assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.loadLanguage(caller, "eng", "USA", ""));
    // Loading completes on the synthesis thread, so the test polls getLanguage.
    assertTrue(eventually(() -> service.getLanguage()[1].equals("USA")));
    // Chooses whichever US voice is not loaded. Storing its full id under key "eng-USA" must make
    // the next load of eng-USA pick it.
    String other = service.getLanguage()[2].equals("Heather") ? "Ryan" : "Heather";
    preferences.edit().putString("eng-USA", "eng-USA-" + other).commit();
    assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.loadLanguage(caller, "eng", "USA", ""));
    assertTrue(eventually(() -> Arrays.equals(new String[] { "eng", "USA", other }, service.getLanguage())));
  }

  @Test
  public void stopEndsTheUtteranceUnderWay() throws Exception {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 300; ++i) {
      text.append("word ");
    }
    stopOnAudio = true;
    Utterance stopped = speak(text.toString(), "eng", "USA");
    assertEquals("stop", stopped.end);
    // Stopped after the first chunk, it delivers under ten 4096-byte chunks, far less than 1500
    // characters of text would give.
    assertTrue(stopped.audio.size() < 10 * 4096);
    // Reads the service's engine through its synthesizer field, so the test can ask whether nStop
    // reached the engine.
    AcattsandroidService engine = ReflectionHelpers.getField(controller.get(), "synthesizer");
    assertTrue(eventually(() -> ((ShadowAcattsandroidService) Shadow.extract(engine)).isStopped()));
  }

  @Test
  public void changedSettingsTakeEffectOnTheNextUtterance() throws Exception {
    Utterance normal = speak("Hello world", "eng", "USA");
    // A rate of 2.0 should shorten the tone. For example, 100000 bytes at normal rate must become
    // fewer than 75000.
    preferences.edit().putFloat(RuntimeEnvironment.getApplication().getString(R.string.rate_key), 2.0f).commit();
    Utterance fast = speak("Hello world", "eng", "USA");
    assertTrue(fast.audio.size() < normal.audio.size() * 3 / 4);

    // The volume value is set together with volume_enabled; at 50 the peak must fall below three
    // quarters of the normal peak.
    preferences.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.volume_enabled_key), true)
        .putFloat(RuntimeEnvironment.getApplication().getString(R.string.volume_key), 50f).commit();
    Utterance quiet = speak("Hello world", "eng", "USA");
    assertTrue(quiet.peak() < normal.peak() * 3 / 4);
  }

  @Test
  public void runBroadcastMovesTheEngineToAnotherVoiceFolder() throws Exception {
    // A fresh folder holding only a German voice, klaus.
    File other = Files.createTempDirectory("voices").toFile();
    writeVoice(other, "klaus", "German", "klaus");

    // Without the RUN permission the broadcast is ignored, so no path is stored.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RUN_PERMISSION);
    run(other.getPath());
    assertNull(preferences.getString("path", null));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RUN_PERMISSION);

    // A RUN broadcast without a path stores nothing and leaves the old folder in use, so German
    // stays unsupported.
    run(null);
    assertNull(preferences.getString("path", null));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.isLanguageAvailable("deu", "DEU", ""));

    // With the permission and a path, the path is stored under "path" and the engine switches to
    // that folder. Klaus becomes available and the US voices of the first folder are gone.
    run(other.getPath());
    assertEquals(other.getPath(), preferences.getString("path", null));
    assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.isLanguageAvailable("deu", "DEU", "Klaus"));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.isLanguageAvailable("eng", "USA", ""));
  }

  @Test
  public void destroyUnregistersTheReceiverAndShutsTheEngineDown() throws Exception {
    // After destroy, the RUN broadcast has no effect and the engine answers no language.
    controller.destroy();
    run(Files.createTempDirectory("voices").toString());
    assertNull(preferences.getString("path", null));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.isLanguageAvailable("eng", "USA", ""));
  }
}
