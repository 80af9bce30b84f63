/*
 * Starts GrandmaService when the device finishes booting, and when a replaced package's data
 * string contains this app's package name.
 */
package com.bh.android.grandma_phone_dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service after boot and after this app has been updated.
 */
public class GrandmaReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "BH_" + GrandmaReceiver.class.getSimpleName();
	private final boolean DBG = FeatureList.DBG ;
	
	public GrandmaReceiver() {
	}
	
	public void init (Context context) {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
			
			BHAppUtility.startHookingService(context, BHAppUtility.TYPE_PHONE_CALL);
			
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// The data string has the form "package:<name>". contains() is true for this app and
			// also for any package whose name includes this app's name.
			String packageName = intent.getDataString();
            //Check on for which package they upgraded
            if (packageName.contains(context.getPackageName())) {
                BHAppUtility.startHookingService(context, BHAppUtility.TYPE_PHONE_CALL);
            }
		}
	}
	
}
