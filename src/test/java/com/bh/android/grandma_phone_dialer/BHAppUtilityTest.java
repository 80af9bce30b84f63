/*
 * Checks BHAppUtility's helpers under Robolectric: the version string, the phone and Skype call
 * intents with the GrandmaService starts that go with them, stopping that service, and contact
 * reads through StubContactsProvider. The shadows of the application and the activity record each
 * started or stopped intent, so each test asserts by taking the next one from their queues.
 */
package com.bh.android.grandma_phone_dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BHAppUtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void softwareVersionIsTheManifestVersionName() {
		// The version comes from the merged manifest's versionName, which Robolectric reads, so
		// changing that value breaks this test.
		assertEquals("1.0", BHAppUtility.getSoftwareVersion(app));
	}

	@Test
	public void phoneCallStartsTheServiceAndDials() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// One call is expected to do two things: start GrandmaService on the application, and
		// start an ACTION_CALL activity with a tel: URI built from the number.
		BHAppUtility.makeAPhoneCall(activity, "0123456789");

		assertEquals(GrandmaService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0123456789", call.getDataString());
	}

	@Test
	public void skypeCallOpensSkypeOrFallsBackToAPhoneCall() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// resolves a started intent, so only registered intents can be started.
		shadowOf(app).checkActivities(true);
		// The call intent is registered first so that the fallback path can start it.
		handle(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0123456789")));

		// No activity handles the skype: URI yet, so the call returns false and dials instead.
		assertFalse(BHAppUtility.skypeCall(activity, "0123456789"));
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());

		Intent skype = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:0123456789?call"));
		handle(skype);
		// The fallback also started GrandmaService, and clearing it leaves the queue to the Skype
		// path alone.
		shadowOf(app).clearStartedServices();
		assertTrue(BHAppUtility.skypeCall(activity, "0123456789"));
		assertEquals(skype.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals(FeatureList.INTENT_TO_TRIGGER_SKYPE_SPEAKER_ON,
				shadowOf(app).getNextStartedService().getAction());
		// The Skype path starts exactly one service, the speaker trigger, and not GrandmaService.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stopHookingServiceStopsTheService() {
		BHAppUtility.stopHookingService(app);
		assertEquals(GrandmaService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void contactReadsGiveTheFirstNumberTheNameAndThePhoto() {
		Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
		long ann = StubContactsProvider.addContact(app.getContentResolver(), "Ann", "0123456789",
				Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		// This adds a second phone row for the same contact, inserted after the first, and
		// getPhoneNumber must return the earlier one.
		ContentValues second = new ContentValues();
		second.put(Data.CONTACT_ID, ann);
		second.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		second.put(Phone.NUMBER, "0987654321");
		app.getContentResolver().insert(Data.CONTENT_URI, second);
		// This contact has neither a phone row nor a photo row, so all three reads give null.
		long bob = StubContactsProvider.addContact(app.getContentResolver(), "Bob", null, null);

		assertEquals("0123456789", BHAppUtility.getPhoneNumber(app, ann));
		assertEquals("Ann", BHAppUtility.getDisplayName(app, ann));
		// A width of 3 shows that the photo was decoded from the stored 3x2 PNG.
		assertEquals(3, BHAppUtility.getPhoto(app, ann).getWidth());
		assertNull(BHAppUtility.getPhoneNumber(app, bob));
		assertNull(BHAppUtility.getDisplayName(app, bob));
		assertNull(BHAppUtility.getPhoto(app, bob));
	}

	private void handle(Intent intent) {
		// An empty ResolveInfo is enough for the package manager to resolve the intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
	}
}
