/*
 * Stand-in for the native speech engine (JNI library ttsacattsandroidextended), which can't be had
 * here: a Robolectric shadow of AcattsandroidService's native methods, registered in
 * robolectric.properties. It is no speech synthesiser: it finds the voices of its voice folder, loads
 * the best matching one and turns text into a plain tone whose length follows the text and the rate,
 * and whose pitch and loudness follow the pitch and volume properties.
 */
package com.lorrirex.android.tts;

import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;

import garmedor.tts.VoiceFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AcattsandroidService.class)
public class ShadowAcattsandroidService {
  private static final int SAMPLE_RATE = 22050;
  private static final int CHUNK_BYTES = 4096;

  @RealObject private AcattsandroidService engine;
  private String mode;
  private String path;
  private List<String> voices = new ArrayList<>();
  private String[] loaded;
  private final Map<String, String> properties = new HashMap<>();
  private volatile boolean stopped;

  @Implementation
  protected int nSetVoiceMode(String mode) {
    this.mode = mode;
    return 0;
  }

  @Implementation
  protected int nInit(String path) {
    this.path = path;
    properties.put("rate", "100");
    properties.put("pitch", "100");
    properties.put("volume", "100");
    properties.put("punctuation_pause", "0");
    return nRefrehEnumeration();
  }

  @Implementation
  protected int nRefrehEnumeration() {
    voices = path == null ? new ArrayList<>() : VoiceFinder.findVoices(new File(path));
    return 0;
  }

  // TextToSpeech's level of the voice for the request: language, country, then variant (speaker)
  private static int level(String voice, String lang, String country, String variant) {
    String[] parts = voice.split("-");
    if (!parts[0].equalsIgnoreCase(lang)) {
      return TextToSpeech.LANG_NOT_SUPPORTED;
    }
    if (country == null || country.isEmpty() || !parts[1].equalsIgnoreCase(country)) {
      return TextToSpeech.LANG_AVAILABLE;
    }
    if (variant == null || variant.isEmpty() || !parts[2].equalsIgnoreCase(variant)) {
      return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }
    return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
  }

  private String best(String lang, String country, String variant) {
    String best = null;
    int bestLevel = TextToSpeech.LANG_NOT_SUPPORTED;
    for (String voice : voices) {
      int level = level(voice, lang, country, variant);
      if (level > bestLevel) {
        best = voice;
        bestLevel = level;
      }
    }
    return best;
  }

  @Implementation
  protected int nIsLanguageAvailable(String lang, String country, String variant) {
    String voice = best(lang, country, variant);
    return voice == null ? TextToSpeech.LANG_NOT_SUPPORTED : level(voice, lang, country, variant);
  }

  @Implementation
  protected int nloadLanguage(String lang, String country, String variant) {
    String voice = best(lang, country, variant);
    if (voice == null) {
      return TextToSpeech.LANG_NOT_SUPPORTED;
    }
    loaded = voice.split("-");
    return 0;
  }

  @Implementation
  protected String[] nGetLanguage() {
    return loaded == null ? null : loaded.clone();
  }

  @Implementation
  protected int nSetProperty(String name, String value) {
    if (!properties.containsKey(name)) {
      return -1;
    }
    properties.put(name, value);
    return 0;
  }

  private int property(String name) {
    return Integer.parseInt(properties.get(name));
  }

  @Implementation
  protected int nSpeak(String text, SynthesisCallback cb) {
    if (loaded == null) {
      return -1;
    }
    stopped = false;
    // about 60 ms a character at rate 100, a tone of 120 Hz at pitch 100, full scale at volume 100
    int charSamples = SAMPLE_RATE * 6 / property("rate");
    double step = 2 * Math.PI * 120 * property("pitch") / 100 / SAMPLE_RATE;
    double amplitude = 10000.0 * property("volume") / 100;
    int pauseSamples = SAMPLE_RATE * property("punctuation_pause") / 1000;
    byte[] chunk = new byte[CHUNK_BYTES];
    int used = 0;
    long t = 0;
    for (int i = 0; i < text.length() && !stopped; ++i) {
      char c = text.charAt(i);
      boolean voiced = Character.isLetterOrDigit(c);
      int samples = charSamples + (".,;:!?".indexOf(c) >= 0 ? pauseSamples : 0);
      for (int s = 0; s < samples && !stopped; ++s, ++t) {
        short sample = voiced ? (short) (amplitude * Math.sin(step * t)) : 0;
        chunk[used++] = (byte) sample;
        chunk[used++] = (byte) (sample >> 8);
        if (used == CHUNK_BYTES) {
          deliver(chunk, used);
          used = 0;
        }
      }
    }
    if (used > 0 && !stopped) {
      deliver(chunk, used);
    }
    ReflectionHelpers.callInstanceMethod(engine, "eventsCallback",
        ClassParameter.from(long.class, 1L), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, t));
    return 0;
  }

  private void deliver(byte[] data, int length) {
    ReflectionHelpers.callInstanceMethod(engine, "samplesCallback",
        ClassParameter.from(byte[].class, data), ClassParameter.from(long.class, (long) length));
  }

  // whether the speech under way, if any, was told to stop
  public boolean isStopped() {
    return stopped;
  }

  @Implementation
  protected int nStop() {
    stopped = true;
    return 0;
  }

  @Implementation
  protected int nShutdown() {
    stopped = true;
    voices = new ArrayList<>();
    loaded = null;
    return 0;
  }
}
