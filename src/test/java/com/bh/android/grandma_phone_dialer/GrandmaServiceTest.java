/*
 * Drives GrandmaService through Robolectric's service controller: contact loading with a client
 * handler, reload by intent, the timed speaker loop on wide screens, the off-hook listener, text
 * to speech and teardown. Contacts come from StubContactsProvider, registered before each test,
 * and the main looper's clock is advanced by hand so delayed posts run at chosen times.
 */
package com.bh.android.grandma_phone_dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GrandmaServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// The provider is registered before any service is built, because create already queues
		// the contact load.
		Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
		resolver = app.getContentResolver();
		// Background tasks run at once, on the caller's thread, unless a test says otherwise.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void contactListKeepsContactsWithAPhotoAndALongNumberAndTellsTheClient() throws Exception {
		// Of these four, only the contact with both a photo and the ten-digit number passes the
		// load's filter; the seven-digit number is too short.
		long ann = StubContactsProvider.addContact(resolver, "Ann", "0123456789", photo());
		StubContactsProvider.addContact(resolver, "No photo", "0123456789", null);
		StubContactsProvider.addContact(resolver, "Short number", "1234567", photo());
		StubContactsProvider.addContact(resolver, "No number", null, photo());
		List<Runnable> tasks = new ArrayList<>();
		// Collecting the task instead of running it lets the test bind and set the handler before
		// the load starts.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);

		GrandmaService service = Robolectric.buildService(GrandmaService.class).create().get();
		List<Integer> messages = new ArrayList<>();
		GrandmaService bound = ((GrandmaService.LocalBinder) service.onBind(new Intent())).getService();
		bound.setUIHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
		// create has only queued the load, so the flag is still false.
		assertFalse(service.mLoadContactDone);
		// The load runs on its own thread and is joined, so it finishes off the main thread.
		Thread loader = new Thread(tasks.remove(0));
		loader.start();
		loader.join();
		// Idling delivers what the finished load posted to the main looper, including the message
		// to the UI handler.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.mLoadContactDone);
		assertEquals(1, service.mContactIdList.size());
		ContactItem item = service.mContactIdList.get(0);
		assertEquals(Long.valueOf(ann), item.id);
		assertEquals("Ann", item.displayName);
		assertEquals("0123456789", item.phoneNumber);
		assertNotNull(item.photo);
		// Exactly one message, with what equal to 2, reaches the client after the load.
		assertEquals(List.of(2), messages);
	}

	@Test
	public void reloadRebuildsTheListFromTheCurrentContacts() {
		long ann = StubContactsProvider.addContact(resolver, "Ann", "0123456789", photo());
		// create loads a list with one contact and the second is added afterwards, so only the
		// reload intent given at startCommand can bring it in; the list keeps insertion order.
		ServiceController<GrandmaService> controller = Robolectric.buildService(GrandmaService.class,
				new Intent(BHAppUtility.INTENT_TO_RELOAD_CONTACT)).create();
		long bob = StubContactsProvider.addContact(resolver, "Bob", "0987654321", photo());
		GrandmaService service = controller.startCommand(0, 1).get();

		assertEquals(2, service.mContactIdList.size());
		assertEquals(Long.valueOf(ann), service.mContactIdList.get(0).id);
		assertEquals(Long.valueOf(bob), service.mContactIdList.get(1).id);
		assertTrue(service.mLoadContactDone);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void speakerIsTurnedOnAfterOneSecondThenEveryThreeSecondsNineTimesAtMost() {
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		// The loop below traces this timeline: the first turn at 1000 ms, then turns 2 to 9 every
		// 3000 ms up to 25000 ms, and none in the 30 seconds after. Each interval starts with the
		// speaker off, so every turn shows up as a fresh switch-on.
		Robolectric.buildService(GrandmaService.class).create().startCommand(0, 1);

		advance(999);
		assertFalse(audio.isSpeakerphoneOn());
		advance(1);
		assertTrue(audio.isSpeakerphoneOn());
		for (int i = 2; i <= 9; i++) {
			audio.setSpeakerphoneOn(false);
			advance(3000);
			assertTrue("turn " + i, audio.isSpeakerphoneOn());
		}
		audio.setSpeakerphoneOn(false);
		advance(30000);
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void speakerLoopEndsOnceAHeadsetIsPluggedIn() {
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		Robolectric.buildService(GrandmaService.class).create().startCommand(0, 1);
		advance(1000);
		audio.setSpeakerphoneOn(false);
		audio.setWiredHeadsetOn(true);
		// With a headset in at the second turn, the loop stops for good, and removing the headset
		// later brings no further turn.
		advance(3000);
		audio.setWiredHeadsetOn(false);
		advance(30000);
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void speakerIsLeftAloneOnAPhone() {
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		Robolectric.buildService(GrandmaService.class).create().startCommand(0, 1);
		advance(30000);
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void offHookTurnsTheSpeakerOnOnlyWhenNeeded() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Robolectric.buildService(GrandmaService.class).create();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(audio.isSpeakerphoneOn());

		// The setting is read at the off-hook change, not at create, so turning it on after the
		// service has started is enough.
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void speakSaysTheTextAndFallsBackToEnglishOnlyWithoutTheDefaultLanguage() {
		// No language availability is registered yet, so the default locale is refused and the
		// service sets English.
		Robolectric.buildService(GrandmaService.class).create().get().speak("Hello");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Hello", tts.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
		assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());

		// Once the default locale is available, no language is set at all, which the shadow
		// reports as null.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		Robolectric.buildService(GrandmaService.class).create().get().speak("Hallo");
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Hallo", tts.getLastSpokenText());
		assertNull(tts.getCurrentLanguage());
	}

	/** A TextToSpeech that is always speaking. */
	@Implements(TextToSpeech.class)
	public static class ShadowSpeakingTextToSpeech extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			return true;
		}
	}

	@Test
	@Config(shadows = ShadowSpeakingTextToSpeech.class)
	public void ensureTtsStopsSpeechUnderWay() {
		Robolectric.buildService(GrandmaService.class).create().get().ensureTts();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void destroyStopsListeningAndShutsDownInitialisedSpeech() {
		FeatureList.setSettingOfSpearkerOnInPhoneCallEnabled(app, true);
		Robolectric.buildService(GrandmaService.class).create().destroy();
		// The engine never reported a successful init, so destroy must not shut it down.
		assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());

		ServiceController<GrandmaService> controller = Robolectric.buildService(GrandmaService.class).create();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reporting SUCCESS by hand marks the engine as initialised, after which destroy shuts it
		// down.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		controller.destroy();
		assertTrue(tts.isShutdown());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Both services have been destroyed, so an off-hook change no longer turns the speaker on.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(audio.isSpeakerphoneOn());
	}

	private static Bitmap photo() {
		// Any photo row makes a contact pass the photo check, so a 2x2 bitmap is enough.
		return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
	}

	private static void advance(long millis) {
		// This moves the main looper's clock forward and runs every post that falls due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
