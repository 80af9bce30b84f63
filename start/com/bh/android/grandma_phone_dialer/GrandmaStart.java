/*
 * Runs a scenario from main by handing a JUnit test class to JUnitCore, printing each failure's
 * trace to standard error and exiting with 0 only when the run passed. Host.run fills the
 * contacts, lets the boot broadcast start GrandmaService, waits for the service's background load
 * and prints each contact's id, name, number and photo size.
 */
package com.bh.android.grandma_phone_dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app with Robolectric as its Android host, which does the host's part and
 * no more. It fills the stand-in contacts provider, sends BOOT_COMPLETED so that the manifest's
 * receiver starts GrandmaService, creates the service from the intent that the receiver sent,
 * waits until its contact list is loaded and prints it. Not a test.
 */
public class GrandmaStart {
	public static void main(String[] args) {
		// Robolectric builds its Android sandbox only for a JUnit runner.
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws InterruptedException {
			Application app = RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
			ContentResolver resolver = app.getContentResolver();
			Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			// Among the four contacts, one has no photo and one has a seven-digit number, and the
			// tests show the load filtering out both kinds.
			StubContactsProvider.addContact(resolver, "Grandpa", "+31 20 123 4567", photo);
			StubContactsProvider.addContact(resolver, "Anna (no photo)", "0612345678", null);
			StubContactsProvider.addContact(resolver, "Doctor (short number)", "1234567", photo);
			StubContactsProvider.addContact(resolver, "Tom", "0687654321", photo);

			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			// The service is built from the very intent the receiver started, so it gets the same
			// action and extras.
			Intent started = shadowOf(app).getNextStartedService();
			System.out.println("GrandmaReceiver started " + started.getComponent().getClassName());
			GrandmaService service = Robolectric.buildService(GrandmaService.class, started)
					.create().startCommand(0, 1).get();
			// The load runs on a background executor, so this thread polls the flag every 50 ms.
			while (!service.mLoadContactDone)
				Thread.sleep(50);

			System.out.println("GrandmaService loaded " + service.mContactIdList.size() + " contacts:");
			for (ContactItem contact : service.mContactIdList)
				System.out.println("  " + contact.id + "  " + contact.displayName + "  " + contact.phoneNumber
						+ "  photo " + contact.photo.getWidth() + "x" + contact.photo.getHeight());
		}
	}
}
