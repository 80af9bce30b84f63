/*
 * Static helpers shared by the app: placing a call through a skype: URI or a direct tel:
 * ACTION_CALL, starting and stopping GrandmaService, reading a contact's phone number, display
 * name and photo from the contacts provider, reading the app version, and holding one screen wake
 * lock. The call helpers start GrandmaService so that it can turn the speaker on during the call.
 * The wake lock sits in the static sCpuWakeLock, which FeatureList's standby setter drives through
 * acquireCpuWakeLock and releaseCpuLock.
 */
package com.bh.android.grandma_phone_dialer;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class BHAppUtility {
	//============================================================================
	// Constants & Variables Definition 
	//============================================================================
	public static final String INTENT_TO_RELOAD_CONTACT = "bh.android.intent.action.RELOAD_CONTACT";
	
	private static final String LOG_TAG = "BH_" + BHAppUtility.class.getSimpleName();
	private static final boolean DBG = false;
	
	/**
	 * Only TYPE_SKYPE_CALL changes the service intent. Any other value, including TYPE_PHONE_CALL,
	 * starts the service with no action.
	 */
	private static final int TYPE_SKYPE_CALL = 70001;
	public static final int TYPE_PHONE_CALL = 70002;
	
    /**
     * Null means no lock is held. acquireCpuWakeLock only creates a lock while this is null, and
     * releaseCpuLock sets it back to null, so at most one lock is held at a time.
     */
    private static PowerManager.WakeLock sCpuWakeLock;
	
	//============================================================================
	// Constructor Method  
	//============================================================================
	public BHAppUtility() {}

	//============================================================================
	// Functional method 
	//============================================================================
	/**
	 * Calls the number through Skype, falling back to a phone call when Skype can not be launched.
	 *
	 * @return false if the fallback phone call was used
	 */
	public static boolean skypeCall(Context context, String number) {

		// Stays true unless the skype: intent finds no activity.
		boolean ret = true;

		Log.d(LOG_TAG, "skypeCall !");

		try{
		    Intent sky = new Intent("android.intent.action.VIEW");
		    // For number "12345" the data URI is "skype:12345?call".
		    sky.setData(Uri.parse("skype:"+number+"?call")); 
		    Log.d(LOG_TAG, "tel:" + number);	    
		    // When nothing handles the skype: URI, the call falls back to makeAPhoneCall. That
		    // starts the service with no action, and the line after it starts the service again
		    // with the speaker action.
		    if (!startActivitySafely(context, sky))
		    {
		    	ret = false;
		    	makeAPhoneCall(context, number);
		    }
		    startHookingService(context, TYPE_SKYPE_CALL);
		} catch (ActivityNotFoundException e){
		    // startActivitySafely already catches the launch failure, so this catch is reached
		    // only when the fallback's startActivity throws.
		    Log.e(LOG_TAG, "Skype failed"+ e.toString());
		}		
		return ret;
	}
	
	public static void makeAPhoneCall(Context context, String phoneNumber){
		startHookingService(context, TYPE_PHONE_CALL);
		String phonumber = "tel:" + phoneNumber;
		// ACTION_CALL places the call directly rather than opening the dialer. Launch failures are
		// not caught here and reach the caller.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phonumber));
		context.startActivity(intent);
	}
	
	public static void startHookingService(Context context, int type) {
		Intent intent = new Intent();
		intent.setClass(context, GrandmaService.class);
		if (type == TYPE_SKYPE_CALL)
			intent.setAction(FeatureList.INTENT_TO_TRIGGER_SKYPE_SPEAKER_ON);
		// Starting a service that is already running does not create it again; it only delivers
		// another onStartCommand.
		context.startService(intent);
	}
	
	public static void stopHookingService(Context context) {
		// Ends the call-state listening and the speech engine through the service's onDestroy.
		context.stopService(new Intent(context, GrandmaService.class));
	}
	
	/**
     * Starts a new activity. Ensures that an ActivityNotFoundException
     * is handled.
     */
	private static boolean startActivitySafely(Context context, Intent intent) {
		boolean ret = true;
		// Only ActivityNotFoundException is turned into a false result; any other exception
		// reaches the caller.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG,
					"Does not have the permission to launch " + intent +
					".Make sure to create a MAIN intent-filter for the corresponding activity" +
					"or use the exported attribute for this activity");
			ret = false;
		}
		return ret;
	}
	
	public static String getSoftwareVersion(Context context){
		// Returned unchanged when the package lookup fails.
		String softwareversion = "1.00";
		try{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log.v(LOG_TAG, info.versionName);
			softwareversion = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Package name not found", e);
		}
		return softwareversion;
	}

	private static Cursor getContactCursorByContactId(Context context, Long id) {
		// Selects only the phone rows of one contact. The id is bound through selectionArgs, while
		// the MIME type is a literal placed in the selection. No sort order is given, so the
		// provider picks the row order. The comments give each column's index in the projection.
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, new String[] {
						ContactsContract.Data._ID,					// 0 
						ContactsContract.CommonDataKinds.Phone.NUMBER,		// 1 
						ContactsContract.Contacts.DISPLAY_NAME,				// 2 
						ContactsContract.CommonDataKinds.Phone.TYPE,		// 3
						ContactsContract.CommonDataKinds.Phone.LABEL,					// 4
				},
				ContactsContract.Data.CONTACT_ID + "=?" + " AND "
						+ ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
				new String[] { String.valueOf(id) }, null);
		if (cursor != null) {
			// When the contact has no phone row this moves nowhere. The callers' getString calls
			// then throw CursorIndexOutOfBoundsException, which they catch. The caller owns the
			// cursor and must close it.
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public static String getPhoneNumber(Context context, Long contactId) {
		String phoneNum = null;

		// Reads only the first phone row, so a contact with several numbers yields whichever row
		// the provider returns first. The result is null when there is no phone row or the query
		// returns null.
		Cursor cursor = getContactCursorByContactId(context, contactId);
		if (cursor != null) {
			cursor.moveToFirst();

			int phoneColumId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			try{
				phoneNum = cursor.getString(phoneColumId);
			}catch(CursorIndexOutOfBoundsException e){
				//do nothing
			}finally {
				// Closed on every path, including the swallowed exception.
				cursor.close();
			}
		} else {
			phoneNum = null;
		}

		return phoneNum;
	}
	
	/**
	 * Returns null for a null id, a missing photo blob, or data BitmapFactory cannot decode.
	 */
	public static Bitmap getPhoto(Context context, Long contactId) {
		Bitmap photo = null;
		
		if (contactId != null){
			InputStream input = openPhoto(context, contactId);
			if(input != null) {
				BufferedInputStream buf = new BufferedInputStream(input);
				// decodeStream returns null for bytes it cannot decode, and that null is returned
				// to the caller.
				photo = BitmapFactory.decodeStream(buf);
				
				try {
					// Closing the buffered wrapper also closes the underlying byte stream.
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return photo;
	}
	
	private static InputStream openPhoto(Context context, long contactId) {
		InputStream photoDataStream = null;
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		
		// Builds the contact's photo directory URI, for example contacts/42/photo for id 42.
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
				null, null);
		if (cursor != null) {
			try {
				// moveToFirst is false when the contact has no photo row, and the result is then
				// null.
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						// The stream wraps a copy of the blob bytes, so it stays readable after
						// the cursor is closed below.
						photoDataStream = new ByteArrayInputStream(data);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return photoDataStream;
	}
	
	public static String getDisplayName(Context context, Long contactId) {
		String userName = null;

		Cursor cursor = getContactCursorByContactId(context, contactId);
		// The name comes from the first phone row, so a contact with no phone number gives null
		// and a logged warning.
		int displayNameId = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		try {
			userName = cursor.getString(displayNameId);
		} catch (CursorIndexOutOfBoundsException e) {
			Log.w(LOG_TAG, "can not get displayName(" + e.toString());
		} finally {
			cursor.close();
		}

		return userName;
	}
	
	/**
	 * Release CPU Lock
	 */
    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            // Clearing the field lets the next acquireCpuWakeLock create a new lock. Calling this
            // with no lock held does nothing.
            sCpuWakeLock = null;
        }
    }
	
	public static void acquireCpuWakeLock(Context context){
		if(sCpuWakeLock == null) {
			// SCREEN_DIM keeps the screen on but dimmed, ACQUIRE_CAUSES_WAKEUP turns the screen on
			// when the lock is taken, and ON_AFTER_RELEASE keeps it on briefly after release.
			int wakeLockFlag = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(wakeLockFlag, LOG_TAG);
			// Acquired with no timeout, so the lock is held until releaseCpuLock runs.
			sCpuWakeLock.acquire();
		}
	}
	
}
