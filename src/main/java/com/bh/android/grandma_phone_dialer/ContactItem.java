/*
 * Plain record for one listed contact: its id, display name, phone number and photo, filled in by
 * GrandmaService.queryContact.
 */
package com.bh.android.grandma_phone_dialer;

import android.graphics.Bitmap;

class ContactItem {
	//============================================================================
	// Constants & Variables Definition 
	//============================================================================
	String displayName;
	Long id;
	String phoneNumber;
	Bitmap photo;
}
