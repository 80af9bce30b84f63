/*
 * Checks that the manifest's receiver starts GrandmaService after boot and after a package
 * replace, but for a replace only when the replaced package is this app.
 */
package com.bh.android.grandma_phone_dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrandmaReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootCompletedStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is queued on the main looper, and idling it delivers the broadcast to the
		// receiver before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GrandmaService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void packageReplacedStartsTheServiceOnlyForThisApp() throws Exception {
		// The package belongs to another app, so the receiver runs but must start nothing.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
		assertNull(shadowOf(app).getNextStartedService());

		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals(GrandmaService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Robolectric registers manifest receivers without their data schemes, so a broadcast with
	 * data goes to the receivers that the manifest's filters match, as the package manager finds.
	 */
	private void deliver(Intent intent) throws Exception {
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			// Each receiver is built by its class name with its no-argument constructor and called
			// directly with the application as its context.
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(app, intent);
		}
	}
}
