/*
 * Checks FeatureList's device queries and stored settings against Robolectric shadows: the
 * telephony feature flag, the network operator name, whether market and Facebook apps resolve, the
 * speaker decision, the three switches and the wake lock that the standby switch holds.
 * Robolectric gives each test a fresh application, so every setting starts unwritten.
 */
package com.bh.android.grandma_phone_dialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FeatureListTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void telephonyFeatureIsReported() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(FeatureList.hasFeatureTelephony(app));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertTrue(FeatureList.hasFeatureTelephony(app));
	}

	@Test
	public void blankOperatorNameCountsAsNone() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty name and an all-blank name must both read as no operator; only a name with a
		// visible character counts.
		shadowOf(telephony).setNetworkOperatorName("");
		assertFalse(FeatureList.hasNetWorkOperatorName(app));
		shadowOf(telephony).setNetworkOperatorName("   ");
		assertFalse(FeatureList.hasNetWorkOperatorName(app));
		shadowOf(telephony).setNetworkOperatorName("Carrier");
		assertTrue(FeatureList.hasNetWorkOperatorName(app));
	}

	@Test
	public void marketAndFacebookAppsAreFoundByTheIntentsTheyHandle() {
		// Nothing is registered yet, so neither intent resolves.
		assertFalse(FeatureList.isGooglePlayExisted(app));
		assertFalse(FeatureList.isFacebookAppExisted(app));

		// The market is found by an ACTION_MAIN intent in the APP_MARKET category, and Facebook by
		// a VIEW intent on the app link kept in R.string.facebook_link_app; any app that handles
		// them counts.
		handle(new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.APP_MARKET"));
		assertTrue(FeatureList.isGooglePlayExisted(app));
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.facebook_link_app))));
		assertTrue(FeatureList.isFacebookAppExisted(app));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletNeedsTheSpeakerWithTheSettingOnAndNoHeadset() {
		// The setting is still off, so even a wide screen does not need the speaker.
		assertFalse(FeatureList.isNeededToTurnOnSpeaker(app));
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		assertTrue(FeatureList.isNeededToTurnOnSpeaker(app));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		assertFalse(FeatureList.isNeededToTurnOnSpeaker(app));
	}

	@Test
	public void settingsReadFalseUntilWritten() {
		assertFalse(FeatureList.isSettingOfSpearkerOnInPhoneCallEnabled(app));
		assertFalse(FeatureList.isSettingOfSayTheNameEnabled(app));
		// Standby is only read here, because writing it takes a wake lock, which the next test
		// covers.
		assertFalse(FeatureList.isSettingOfStandbyEnabled(app));

		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		FeatureList.setSettingOfSayTheNameEnabled(app, true);
		assertTrue(FeatureList.isSettingOfSpearkerOnInPhoneCallEnabled(app));
		assertTrue(FeatureList.isSettingOfSayTheNameEnabled(app));
	}

	@Test
	public void standbyHoldsOneWakeLockUntilTurnedOff() {
		// Enabling takes a wake lock and holds it; enabling again keeps that same lock instead of
		// taking a second one.
		FeatureList.setSettingOStandbyEnabled(app, true);
		assertTrue(FeatureList.isSettingOfStandbyEnabled(app));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		FeatureList.setSettingOStandbyEnabled(app, true);
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());

		// Disabling releases the lock, and a later enable takes a new one.
		FeatureList.setSettingOStandbyEnabled(app, false);
		assertFalse(FeatureList.isSettingOfStandbyEnabled(app));
		assertFalse(lock.isHeld());
		FeatureList.setSettingOStandbyEnabled(app, true);
		assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
		// This releases the second lock so the test ends with none held.
		FeatureList.setSettingOStandbyEnabled(app, false);
	}

	private void handle(Intent intent) {
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
	}
}
