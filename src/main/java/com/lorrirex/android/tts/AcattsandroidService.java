/*
 * Wraps a native speech engine, loaded from a shared library when the class initialises, and feeds
 * its output to an Android SynthesisCallback. speak stores and starts the callback before handing
 * text to the engine. The private callbacks forward sample bytes and finish on event 1, and stop
 * finishes, stops and shuts down the engine.
 */
package com.lorrirex.android.tts;

import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.text.TextUtils;
import android.util.Log;

public class AcattsandroidService {

	private SynthesisCallback callback = null;
	
	public AcattsandroidService(String language, String mode){
		//if mode is not empty, we suppose to pick the mode name.
		if(!TextUtils.isEmpty(mode))
			mode = "MODE=" + mode;
		
		// A non-empty mode such as "female" is sent as "MODE=female"; an empty or null mode passes
		// through unchanged.
		nSetVoiceMode(mode);
		nInit(language);
	}
	
	private void finishCallback()
	{
		if(callback != null)
		{
			callback.done();
			// Clearing the field makes later calls do nothing, so done runs at most once per speak
			// even if stop follows event 1.
			callback = null;
		}
	}
	private long eventsCallback( long eventId, long offset, long audioPosition )
	{
		// finish once the native engine reports event 1
		if( eventId == 1 ) finishCallback();
		return 0;
	}
	
	private void samplesCallback(byte[] data, long length)
	{
		if(data != null && length > 0)
		{
			callback.audioAvailable(data, 0, (int)length);
		}
	}
	
	private void exceptionCallback()
	{
		Log.e("ATTS_TtsAndroidService", "exceptionCallback()");
	}
	
	public String idfunction()
	{
		Log.v("ATTS_TtsAndroidService", "idfunction()");
		
		return "";
	}
	
	public int speak(String text, SynthesisCallback cb)
	{
		this.callback = cb;
	
		// Fixed output format: 22050 Hz, 16-bit PCM, one channel.
		callback.start(22050, AudioFormat.ENCODING_PCM_16BIT, 1);
			
		return nSpeak(text, cb);
				
	}
	
	public void stop()
	{
		finishCallback();
		
		nStop();
		
		nShutdown();
	}
	
	public native int nloadLanguage(String language, String country, String variant);
	
	public native int nIsLanguageAvailable(String language, String country, String variant);
	
	private native int nInit(String path);
	
	private native int nSetVoiceMode(String mode);
	
	private native int nSpeak( String text, SynthesisCallback cb );
	
	public native int nStop();
	
	private native int nShutdown();
	
	public native int nSetProperty(String propertyName, String propertyValue);
	
	public native String[] nGetLanguage();
	
	public native int nRefrehEnumeration();
	
	static {
		System.loadLibrary("ttsacattsandroidextended");
	}

}
