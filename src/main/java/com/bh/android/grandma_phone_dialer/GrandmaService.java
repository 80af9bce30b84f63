/*
 * Long-running service, both started and bound, that forces the speaker on around calls, speaks
 * text and keeps the contact list in memory. onCreate publishes itself in the static mContext,
 * creates the static MyHandler, registers a call-state listener, creates the speech engine and
 * starts a background contact load. Each start command may begin a speaker loop in MyHandler and
 * may reload the contacts. A handler given through setUIHandler is told when loading ends, and
 * bound clients reach the service's public methods through LocalBinder.
 */
package com.bh.android.grandma_phone_dialer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Background service that turns the speaker on during calls, speaks text
 * and loads the contact list.
 */
public class GrandmaService extends Service implements TextToSpeech.OnInitListener{
	
	//============================================================================
	// Constants & Variables Definition 
	//============================================================================
	private static Context mContext = null;
	/**
	 * Static so that the static MyHandler can reach it. onCreate replaces it along with mContext.
	 */
	private static MyHandler myHandler = null;
	private final String LOG_TAG = "BH_" + GrandmaService.class.getSimpleName();
	private final boolean DBG = FeatureList.DBG;

	private TelephonyManager mTelephonyManager = null;
	
	private static final int WM_TURN_SPEAKER_ON_LOOPER = 90001;
	private static final int WM_CHECK_SPEAKING = 90002;
	
	/**
	 * Milliseconds between passes of either handler loop.
	 */
	private static final int DEFAULT_DELAY = 3000;
	private static final int DEFAULT_CHECK_COUNT = 10;
	/**
	 * Shared by every speaker loop and reset by onStartCommand. It is incremented before the
	 * check, so after a reset the passes at counts 1 to 9 turn the speaker on, at 1000 ms and then
	 * every 3000 ms up to 25000 ms, and the pass at count 10 ends the loop.
	 */
	private static int mCheckSkypeCounter = 0;
	
	private static TextToSpeech mTts = null;
	/**
	 * Set by onInit whatever status it reports. onDestroy shuts the engine down only when this is
	 * true.
	 */
	private boolean mTextToSpeechInitialized;
	
	private Handler mUIHandler = null;
	public void setUIHandler(Handler handler){
		mUIHandler = handler;
	}
	
	//============================================================================
	// Inner Classes
	//============================================================================
	static class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WM_TURN_SPEAKER_ON_LOOPER: {
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				
				mCheckSkypeCounter++;
				if (mCheckSkypeCounter < DEFAULT_CHECK_COUNT) {
					// The loop also ends at the first pass where the speaker is not needed, for
					// example once a headset is plugged in.
					if (FeatureList.isNeededToTurnOnSpeaker(mContext)) {
						audioManager.setSpeakerphoneOn(true);
						sendEmptyMessageDelayed(WM_TURN_SPEAKER_ON_LOOPER, DEFAULT_DELAY);
					}
				}
			}
				break;
				
			// Verify if the TTS is playing
			case WM_CHECK_SPEAKING:
				// Reschedules itself every 3000 ms while speech is playing and does nothing else.
				if(mTts != null && mTts.isSpeaking())
					 sendEmptyMessageDelayed(WM_CHECK_SPEAKING, DEFAULT_DELAY);
				break;
			}

			super.handleMessage(msg);
		}
	}
	
	private static final String[] CONTACT_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
				};

	/**
	 * Filled on the loader's background thread and read by bound clients. mLoadContactDone tells
	 * them whether the list is complete.
	 */
	public final ArrayList<ContactItem> mContactIdList = new ArrayList<ContactItem>();
	public boolean mLoadContactDone = false;
	
	
	@Override
	public void onCreate() {
		mContext = this;
		// Created in onCreate on the main thread, so its messages run on the main looper.
		myHandler = new MyHandler();
		
		if (mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// Call states reach mPhoneStateListener until onDestroy unregisters it.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		//initialize text to speech.
		mTts = new TextToSpeech(getApplicationContext(), this);
		
		// load the contact list in the background
		new loadContctList().execute();
	}
	
	private void setLoadContactCompleted(boolean value){
		mLoadContactDone = value;
		// The UI handler gets code 2 only when loading finishes; setting the flag to false sends
		// nothing.
		if (mLoadContactDone && mUIHandler!=null) {
			// tell the UI that the contact list is ready
			mUIHandler.sendEmptyMessage(2);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start resets the shared counter and schedules a first pass after 1000 ms. Pending
		// loop messages are not removed, so overlapping starts share one counter.
		if (FeatureList.isNeededToTurnOnSpeaker(this)) {
			mCheckSkypeCounter=0;
			myHandler.sendEmptyMessageDelayed(WM_TURN_SPEAKER_ON_LOOPER, 1000);
		}
		
		// On a sticky restart the intent is null, so only an explicit reload intent reloads.
		if (intent != null && BHAppUtility.INTENT_TO_RELOAD_CONTACT.equals(intent.getAction()))
			new loadContctList().execute();
		
		// START_STICKY has the system recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		if (mTextToSpeechInitialized && mTts != null) {
            mTts.shutdown();
        }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onInit(int status) {
		mTextToSpeechInitialized = true;
	}
	
	public void speak(String message)
	{		

		if (mTts == null)
			mTts = new TextToSpeech(getApplicationContext(), this);

		// Results below LANG_AVAILABLE mean missing data or an unsupported language.
		int result = mTts.isLanguageAvailable(Locale.getDefault());
		switch(result)
		{
			case TextToSpeech.LANG_AVAILABLE:
				break;
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				break;
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				break;
			case TextToSpeech.LANG_NOT_SUPPORTED:
				break;
			default:
				break;
		}

		// fall back to English when the default language is not available
		if(result < TextToSpeech.LANG_AVAILABLE){
			// The engine is shared, so English stays set for later calls until another
			// setLanguage.
			mTts.setLanguage(Locale.ENGLISH);
		}
		// QUEUE_FLUSH drops anything already queued or being spoken.
		new speakOut(message).execute();		

	}
	
 	public class speakOut extends AsyncTask<Object, Object, Object> {
		private String speakContent = null;
		public speakOut(String content){
			speakContent = content;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			mTts.speak(speakContent, TextToSpeech.QUEUE_FLUSH, null);
			return null;
		}
	}
	
	public void ensureTts()
	{
		// Stops speech in progress; when the engine is idle nothing happens.
		if(mTts.isSpeaking())
		{
			mTts.stop();
		}
	}
	
	private class loadContctList extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			// The flag is false for the whole load, and mContactIdList is cleared at its start, so
			// readers can see a partial list.
			setLoadContactCompleted(false);
			queryContact();				
			setLoadContactCompleted(true);
	
			return null;
		}
	}
	
	private void queryContact(){
		if (mContactIdList != null)
			mContactIdList.clear();
		
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
		assert(cursor != null);
		cursor.moveToFirst();
		// The do-while reads the row moved to above and advances with moveToNext until the last
		// row.
		if (cursor.getCount() >= 1)	{
			int nameId = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int idId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			Long longContactId = null;
			do {
				String contatId = cursor.getString(idId);
				String nameRes = cursor.getString(nameId);
				
				Bitmap photo = null;
				if (contatId != null) {
					longContactId = Long.valueOf(contatId);
					photo = BHAppUtility.getPhoto(mContext, longContactId);
				}
				
				// The id carried over from an earlier row is reused when this row's id is null.
				String phoneNumber = BHAppUtility.getPhoneNumber(mContext, longContactId);
				
				// only keep contacts with a photo and a long enough phone number
				if (photo == null || phoneNumber == null || phoneNumber.length()<=7) continue;
				
				ContactItem ci = new ContactItem();
				ci.id = longContactId;
				ci.displayName = nameRes;
				ci.photo = photo;
				ci.phoneNumber = phoneNumber; 
				
				mContactIdList.add(ci);
				
			} while (cursor.moveToNext());
		}
		
		if (cursor != null)
			cursor.close();
	}
	
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				// OFFHOOK covers dialing and active calls. The speaker is only ever turned on
				// here; other states leave it as it is.
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if (FeatureList.isNeededToTurnOnSpeaker(mContext)) {
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					    audioManager.setSpeakerphoneOn(true);
					}
				}
					break;
			}
		}
	}; 
	/*
	 * Binder that hands this service to bound clients so they can call
	 * its public methods.
	 */
	public class LocalBinder extends Binder {
		GrandmaService getService(){
			// Hands bound clients this exact service instance.
			return GrandmaService.this;
		}
	}

	/**
	 * One binder is returned to every client that binds.
	 */
	private final IBinder mBinder = new LocalBinder();
}
