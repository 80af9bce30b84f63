/*
 * Static checks of device abilities plus three boolean user settings kept in the default
 * SharedPreferences, each false until set. isNeededToTurnOnSpeaker combines the tablet resource
 * flag, the wired-headset state and the speaker setting, and GrandmaService asks it before forcing
 * the speaker on. The app checks ask PackageManager whether any activity resolves an intent. The
 * standby setter also acquires or releases BHAppUtility's shared wake lock, so the preference and
 * the lock change together.
 */
package com.bh.android.grandma_phone_dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

class FeatureList {
	//============================================================================
	// Constants & Variables Definition 
	//============================================================================
	private static final String LOG_TAG = "BH_" + FeatureList.class.getSimpleName();
	public static final boolean DBG = false;
	
    /**
     * Preference keys. Renaming one makes previously saved values unreadable, and they fall back
     * to false.
     */
    private static final String SETTING_OF_SPEAKERON_IN_PHONE = "SETTING_OF_SPEAKERON_IN_PHONE";
    private static final String SETTING_OF_STANDBY = "SETTING_OF_STANDBY";
    private static final String SETTING_OF_SAY_THE_NAME = "SETTING_OF_SAY_THE_NAME";
	
	public static final boolean FEATURE_SAMSUNG_APPS = false;
	
	/**
	 * Set by BHAppUtility.startHookingService on the service intent for skype calls.
	 */
	public static final String INTENT_TO_TRIGGER_SKYPE_SPEAKER_ON = "bh.android.intent.trigger_skype_speaker_on";
	
	/**
	 * Same string as Intent.CATEGORY_APP_MARKET.
	 */
	private static final String CATEGORY_APP_MARKET = "android.intent.category.APP_MARKET";

	//============================================================================
	// Functional method 
	//============================================================================	
	/**
	 * The speaker is needed on tablets without a wired headset when the user enabled it.
	 */
	public static boolean isNeededToTurnOnSpeaker(Context context){
		
		AudioManager audioManger = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// All three must hold. For example, a tablet with no headset and the setting on gives
		// true, while plugging in a headset, or running on a device whose is_tablet is false,
		// gives false whatever the setting.
		return (isTablet(context)
				&& !audioManger.isWiredHeadsetOn()
				&& isSettingOfSpearkerOnInPhoneCallEnabled(context))
				? true : false;
	}
	
	private static boolean isTablet(Context context) {
        // The value is whatever the boolean resource defines in the resource set chosen for this
        // device.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }
	
	/**
	 * Check if the device has telephony feature
	 */
	public static boolean hasFeatureTelephony(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Check if the device has network operator / sim card
	 */
	public static boolean hasNetWorkOperatorName(Context context){
		TelephonyManager networkMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String networkOperatorName = networkMgr.getNetworkOperatorName();
		
		// The name is trimmed, so a name made only of spaces, such as " ", trims to "" and counts
		// as no operator.
		if(!TextUtils.isEmpty(networkOperatorName.trim())&&!"".equals(networkOperatorName))
		{
			return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean isGooglePlayExisted(Context context){
		boolean ret = false;
		PackageManager packageMgr = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(CATEGORY_APP_MARKET);
		// Flags 0 imposes no restriction on the match; one resolving activity is enough for true.
		List<ResolveInfo> apps = packageMgr.queryIntentActivities(intent, 0);
		if (apps != null && apps.size() > 0) {
			ret = true;
		}
		return ret;
	}
	
	public static boolean isFacebookAppExisted(Context context){
		boolean ret = false;
		PackageManager packageMgr = context.getPackageManager();
		Uri uri = Uri.parse(context.getString(R.string.facebook_link_app));
		Intent facebookLaunchIntent = new Intent(Intent.ACTION_VIEW, uri);
		// True when any installed activity accepts ACTION_VIEW on the link from the string
		// resource.
		List<ResolveInfo> apps = packageMgr.queryIntentActivities(facebookLaunchIntent, 0);
		if (apps != null && apps.size() > 0) {
			ret = true;
		}
		return ret;
	}
	
	public static boolean isSettingOfSpearkerOnInPhoneCallEnabled(Context context){
		
		boolean answer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				SETTING_OF_SPEAKERON_IN_PHONE, false);
		return answer;
	}
	
	public static void setSettingOfSpearkerOnInPhoneCallEnabled(Context context, boolean value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes to disk in the background, but later reads through the same default
		// preferences see the new value at once.
		sp.edit().putBoolean(SETTING_OF_SPEAKERON_IN_PHONE, value).apply();
	}
    
    /**
     *  check if the user want to hear the caller's name through the speaker
     *  
     *  @return true: hear calling's name, default is false
     */
	public static boolean isSettingOfSayTheNameEnabled(Context context){
		
		boolean answer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				SETTING_OF_SAY_THE_NAME, false);
		return answer;
	}
	
	public static void setSettingOfSayTheNameEnabled(Context context, boolean value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTING_OF_SAY_THE_NAME, value).apply();
	}
	
    /**
     *  check if the user want this device to be in standby
     *  
     *  @return true: in standby, default is false
     */
	public static boolean isSettingOfStandbyEnabled(Context context){
		
		boolean answer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				SETTING_OF_STANDBY, false);
		return answer;
	}
	
	public static void setSettingOStandbyEnabled(Context context, boolean value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTING_OF_STANDBY, value).apply();
		// The lock lives only in BHAppUtility's static field, while the preference persists, so
		// the two can differ after the process restarts.
		if (value){
	    	BHAppUtility.acquireCpuWakeLock(context);
		} else {
			BHAppUtility.releaseCpuLock();
		}
	}


}
