/*
 * Builds the settings screen from the XML preferences. Under the language category it adds one
 * list for each language or region that has at least two named voices, so the user can pick the
 * voice that serves it. A pick is persisted under the group key, such as eng or eng-GBR, and the
 * speech service watches those keys to choose a preferred voice when loading a language. Voice ids
 * come from the service's static tables. Every list gets this fragment as change listener, so its
 * summary shows the chosen entry's label.
 */
package garmedor.tts;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TtsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

  /**
   * Maps each id to the full voices grouped under it. The service's list is sorted, so a language
   * (eng) and a region (eng-GBR) come before the voices that start with them. Their lists
   * therefore already exist when eng-GBR-Alice is added to both. A voice's own list gains members
   * only through another voice's apostrophe prefix, and only when that prefix is itself in the
   * list.
   */
  private static HashMap buildVoiceMap(String[] voices) {
    HashMap map = new HashMap();

    for (String voice : voices) {
      if (!map.containsKey(voice)) {
        map.put(voice, new ArrayList());
      }
      if (voice.length() > 7) {
        addToGroup(map, voice, voice.substring(0, 3));
        addToGroup(map, voice, voice.substring(0, 7));
        int index = voice.indexOf('\'');
        if (index > -1) {
          addToGroup(map, voice, voice.substring(0, index));
        }
      }
    }
    return map;
  }

  private void addLanguagePreferences() {
    final PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference(getString(R.string.pref_language_key));
    if (preferenceCategory == null) {
      Log.e("ATTS_TtsPreferenceFragment", "addLanguagePreferences() error: preferenceCategory == null");
      return;
    }

    // Clears earlier entries so that a repeated call does not duplicate lists.
    preferenceCategory.removeAll();
    final Context context = preferenceCategory.getContext();
    if (context == null) {
      Log.e("ATTS_TtsPreferenceFragment", "addLanguagePreferences() error: context == null");
      return;
    }

    final HashMap voiceMap = buildVoiceMap(TtsService.getVoices());

    boolean found = false;
    final TreeSet keySet = new TreeSet(voiceMap.keySet());
    for (Iterator i = keySet.iterator(); i.hasNext();) {
      String key = (String)i.next();
      final List voices = (List)voiceMap.get(key);
      // A group with one voice offers no choice. If eng-GBR holds only eng-GBR-Alice it is
      // skipped, while eng holding eng-GBR-Alice and eng-USA-Bob gets a list.
      if (voices.size() < 2) {
        continue;
      }

      final boolean isLanguage = key.length() == 3;
      // Keys are either a three-letter language or start with lll-CCC, so characters 0 to 2 give
      // the language and 4 to 6 the country.
      final Locale locale = isLanguage ? new Locale(key) : new Locale(key.substring(0, 3), key.substring(4, 7));

      String title = locale.getDisplayLanguage();
      if (!isLanguage) {
        title += String.format(" (%s)", locale.getDisplayCountry());
      }
      // Keys longer than seven characters are voice-level groups, and the text after position 8 is
      // appended to their title.
      if (key.length() > 7) {
        title += String.format(" %s", key.substring(8));
      }

      final List entries = new ArrayList();
      final List entryValues = new ArrayList();
      for (String voice : (List<String>)voices) {
        // The id is whatever follows the lll-CCC- prefix. Voices with no entry in the service's
        // name map are left out, and a group left with no entries gets no list.
        String speakerId = voice.substring(8);
        String speakerName = (String)TtsService.voiceNames.get(speakerId);
        if (speakerName == null) {
          continue;
        }
        entries.add(String.format("%s (%s)", speakerId, speakerName));
        entryValues.add(voice);
      }
      if (entries.isEmpty()) {
        continue;
      }
      final String[] entryArray = (String[])entries.toArray(new String[] {});
      final String[] entryValueArray = (String[])entryValues.toArray(new String[] {});

      // The stored default is the entry picked by quality keyword, or the first entry.
      final int preferredIndex = findPreferredIndex(entryArray);

      final ListPreference listPreference = new ListPreference(context);
      listPreference.setDialogTitle(getString(R.string.pref_language_this));
      listPreference.setDefaultValue(entryValueArray[preferredIndex]);
      listPreference.setEntries(entryArray);
      listPreference.setEntryValues(entryValueArray);
      listPreference.setKey(key);
      listPreference.setPersistent(true);
      // ListPreference fills %s in its summary with the label of the current entry.
      listPreference.setSummary("%s");
      listPreference.setTitle(title);

      preferenceCategory.addPreference(listPreference);

      found = true;
    }

    if (!found) {
      // Drops the empty category heading when no group qualified.
      getPreferenceScreen().removePreference(preferenceCategory);
    }
  }

  /**
   * Recurses into categories so that lists nested in them, including the ones generated in code,
   * get this fragment as listener. Other preference types are left alone.
   */
  private void setChangeListeners(final PreferenceGroup group) {
    if (group == null) {
      return;
    }

    for (int i = 0, n = group.getPreferenceCount(); i < n; ++i) {
      final Preference preference = group.getPreference(i);
      if (preference instanceof PreferenceCategory) {
        setChangeListeners((PreferenceGroup)preference);
      } else if (preference instanceof ListPreference) {
        preference.setOnPreferenceChangeListener(this);
      }
    }
  }

  /**
   * Appends the voice only to a group that already exists. A missing group is just logged, and the
   * voice stays out of it.
   */
  private static void addToGroup(HashMap voiceMap, String voice, String groupName) {
    List group = (List)voiceMap.get(groupName);
    if (group == null) {
      Log.w("ATTS_TtsPreferenceFragment", "Something is wrong... " + groupName);
      return;
    }
    group.add(voice);
  }

  private static String[] qualityKeywords = { "High", "Medium", "Low" };

  /**
   * Each keyword is tried across all entries before the next one, so High anywhere beats an
   * earlier Medium. For example, "Alice Medium", "Bob High" gives index 1, and no match at all
   * gives 0.
   */
  private static int findPreferredIndex(String[] voices) {
    for (String qualityKeyword : qualityKeywords) {
      for (int i = 0; i < voices.length; ++i) {
        if (voices[i].contains(qualityKeyword)) {
          return i;
        }
      }
    }
    return 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    // Generated lists must exist before listeners are attached, or they would be missed.
    addLanguagePreferences();
    setChangeListeners(getPreferenceScreen());
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object obj) {
    if ((preference instanceof ListPreference) && (obj instanceof String)) {
      final ListPreference listPreference = (ListPreference)preference;
      final int index = listPreference.findIndexOfValue((String)obj);
      final CharSequence entries[] = listPreference.getEntries();
      // Percent signs in the label are doubled because ListPreference treats its summary as a
      // format string. An unknown value clears the summary, and returning true lets every change
      // be saved.
      preference.setSummary((index < 0 || entries.length <= index) ? "" : entries[index].toString().replaceAll("%", "%%"));
    }
    return true;
  }
}
