/*
 * Handles broadcasts for the speech service it is built with, writing straight into that service's
 * fields. A RUN broadcast with a non-empty path extra saves that path as the voice directory,
 * rebuilds the synthesizer and rescans. A media-mounted broadcast rereads the saved path and
 * rebuilds the synthesizer.
 */
package garmedor.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

class TtsReceiver extends BroadcastReceiver {
  TtsReceiver(TtsService service) {
    this.service = service;
  }

  final TtsService service;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equalsIgnoreCase("android.intent.action.RUN")) {
      String path = intent.getStringExtra("path");
      if (path == null || path.isEmpty()) {
        return;
      }
      service.path = path;
      Log.e("ATTS_TtsService", String.format("1 onReceive(%s)", service.path));
      // commit writes synchronously, so the path is stored before the synthesizer is rebuilt from
      // service.path.
      SharedPreferences.Editor editor = service.preferences.edit();
      editor.putString(service.pathKey, service.path);
      editor.commit();
      service.createSynthesizer();
      service.scanVoices();
    } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
      // This default matches the one the service uses when loading preferences.
      final String pathDefault = Environment.getExternalStorageDirectory().getAbsolutePath() + service.getString(R.string.path_value);
      service.path = service.preferences.getString(service.pathKey, pathDefault);
      Log.e("ATTS_TtsService", String.format("2 onReceive(%s)", service.path));
      service.createSynthesizer();
    }
  }
}
