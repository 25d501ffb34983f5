/*
 * Walks a voice directory tree looking for ".inf" description files. Each file that names both a
 * known language and a speaker becomes an id such as eng-GBR-Alice. The language name in the file
 * is mapped to a three-letter language and country code through a fixed table, and files whose
 * language is not in the table are ignored. Both the check activity and the speech service build
 * their voice lists from this scan.
 */
package garmedor.tts;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VoiceFinder {

  /**
   * Exact-case lookup from the file's lang value to lll-CCC. Several names share a code, so their
   * speakers fall into the same region group.
   */
  private static final HashMap languageCodes = new HashMap();

  static {
    languageCodes.put("Arabic", "ara-SAU");
    languageCodes.put("BelgianDutch", "nld-BEL");
    languageCodes.put("Brazilian", "por-BRA");
    languageCodes.put("British", "eng-GBR");
    languageCodes.put("CanadianFrench", "fra-CAN");
    languageCodes.put("Czech", "ces-CZE");
    languageCodes.put("Danish", "dan-DNK");
    languageCodes.put("Dutch", "nld-NLD");
    languageCodes.put("Finland", "swe-FIN");
    languageCodes.put("Finnish", "fin-FIN");
    languageCodes.put("french", "fra-FRA");
    languageCodes.put("German", "deu-DEU");
    languageCodes.put("Greek", "ell-GRC");
    languageCodes.put("IndianEnglish", "eng-IND");
    languageCodes.put("Italian", "ita-ITA");
    languageCodes.put("Norwegian", "nob-NOR");
    languageCodes.put("Portuguese", "por-PRT");
    languageCodes.put("Polish", "pol-POL");
    languageCodes.put("Russian", "rus-RUS");
    languageCodes.put("Spanish", "spa-ESP");
    languageCodes.put("Swedish", "swe-SWE");
    languageCodes.put("Turkish", "tur-TUR");
    languageCodes.put("USEnglish", "eng-USA");
    languageCodes.put("Catalan", "cat-ESP");
    languageCodes.put("AustralianEnglish", "eng-AUS");
    languageCodes.put("Japanese", "jpn-JPN");
    languageCodes.put("MandarinChinese", "zho-CHN");
    languageCodes.put("FinlandSwedish", "swe-FIN");
    languageCodes.put("GothenburgSwedish", "swe-SWE");
    languageCodes.put("Scanian", "swe-SWE");
    languageCodes.put("USSpanish", "spa-MEX");
    languageCodes.put("Korean", "kor-KOR");
    languageCodes.put("ScottishEnglish", "eng-GBR");
    languageCodes.put("Faroese", "fao-FRO");
  }

  /**
   * Synchronized on the class, so scans run one at a time. A missing path yields an empty list.
   */
  public synchronized static ArrayList findVoices(File path) {
    ArrayList out = new ArrayList();
    collectVoices(path, out);
    return out;
  }

  private static void collectVoices(File file, ArrayList out) {
    if (!file.exists()) {
      return;
    }

    if (file.isDirectory()) {
      String[] filenames = file.list();
      // list returns null on an I/O error, and that directory is then skipped.
      if (filenames == null) {
        return;
      }
      for (String filename : filenames) {
        // hidden entries are skipped
        if (!file.isDirectory() || !filename.startsWith(".")) {
          collectVoices(new File(file, filename), out);
        }
      }
    } else if (file.getName().endsWith(".inf")) {
      String language = null;
      String speaker = null;
      for (Iterator lines = readLines(file).iterator(); lines.hasNext();) {
        // Only lines containing " = " with its spaces count, so lang = "British" yields British
        // and maps to eng-GBR. When a key repeats, its last line wins.
        String[] kv = ((String)lines.next()).split(" = ");
        if (kv.length <= 1) {
          continue;
        }
        if (kv[0].equalsIgnoreCase("lang")) {
          language = (String)languageCodes.get(kv[1].replace("\"", ""));
        }
        if (kv[0].equalsIgnoreCase("speaker")) {
          speaker = kv[1].replace("\"", "");
        }
      }
      if ((language == null) || (speaker == null)) {
        return;
      }
      // Capitalises only the first letter, so "ALICE" becomes Alice.
      speaker = speaker.substring(0, 1).toUpperCase() + speaker.substring(1).toLowerCase();
      String voice = language + "-" + speaker;
      Log.v("ATTS_Util", "Voice found " + voice);
      out.add(voice);
    }
  }

  /**
   * Any read error yields an empty list, so that file produces no voice.
   */
  private static ArrayList readLines(File file) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(file));
      ArrayList out = new ArrayList();
      String line;
      while ((line = br.readLine()) != null) {
        out.add(line);
      }
      return out;
    } catch (IOException e) {
      e.printStackTrace();
      return new ArrayList();
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        return new ArrayList();
      }
    }
  }
}
