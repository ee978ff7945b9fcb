/*
 * Drives ScrapManActivity under Robolectric and checks its text, photo, close button, ten-second
 * timer and NFC handling. The nested Card shadow stands in for IsoDep. It logs each connect, each
 * APDU as upper-case hex, and each close into one static list, and it answers every APDU with
 * 9000. setUp switches NFC on and empties that list before each test, so the list only ever holds
 * the current test's card traffic. The helpers build tag intents and fully set-up activities, and
 * assertScreen checks three text views together.
 */
package com.zalnolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScrapManActivityTest.Card.class)
public class ScrapManActivityTest {

	/** The card: records what the screen does with it and answers every APDU with 9000. */
	@Implements(IsoDep.class)
	public static class Card extends ShadowIsoDep {
		/**
		 * Static and shared by every shadow instance and every test; only setUp clears it, so
		 * assertions on it see one test's calls in order.
		 */
		static final List<String> seen = new ArrayList<>();

		@Implementation
		protected void connect() {
			seen.add("connect");
		}

		@Implementation
		protected byte[] transceive(byte[] apdu) {
			seen.add(HexFormat.of().withUpperCase().formatHex(apdu));
			// The status word 90 00 is the only reply, so every command the screen sends appears
			// to succeed.
			return new byte[] { (byte) 0x90, 0 };
		}

		@Implementation
		protected void close() {
			seen.add("close");
		}
	}

	/**
	 * The whole card trace expected for one handled tap: a connect, exactly one APDU, then a
	 * close, in that order.
	 */
	static final List<String> SELECT = Arrays.asList("connect", "00A4040007A000000004101000", "close");

	@Before
	public void setUp() {
		// Uses the same NFC switch-on as ScrapManStart, setting both the hardware flag and the
		// package-manager feature before any activity is built.
		ScrapManStart.switchOnNfc();
		Card.seen.clear();
	}

	static Intent tap(String action) {
		// A mock tag with a fixed four-byte id and a single technology entry with an empty extras
		// bundle.
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 3 }, new Bundle[] { new Bundle() }, 0);
		return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	static ScrapManActivity open(Intent intent) {
		// setup() runs the activity through create, start and resume, so both start-up and resume
		// handlers have run before any assertion.
		return Robolectric.buildActivity(ScrapManActivity.class, intent).setup().get();
	}

	static Intent extras(String idVal) {
		return new Intent().putExtra("BalVal", "12.50").putExtra("LName", "Smith").putExtra("IDVal", idVal);
	}

	static Drawable photo(ScrapManActivity a) {
		return ((ImageView) a.findViewById(R.id.imageView1)).getDrawable();
	}

	/**
	 * colour is a resource id resolved through getColor. Balance, name and verdict must all use
	 * that same colour.
	 */
	static void assertScreen(Intent intent, String balance, String name, String verdict, int colour) {
		ScrapManActivity a = open(intent);
		assertEquals("Scrap Man ID Check", a.getTitle().toString());
		int[] ids = { R.id.bal, R.id.lname, R.id.tbIdValidated };
		String[] texts = { balance, name, verdict };
		for (int i = 0; i < ids.length; i++) {
			TextView view = a.findViewById(ids[i]);
			assertEquals(texts[i], view.getText().toString());
			assertEquals(a.getColor(colour), view.getCurrentTextColor());
		}
	}

	@Test
	public void showsBalanceNameAndVerdict() {
		// Only IDVal changes between the first two cases: "1" gives good and "2" gives average.
		// With no extras at all, both text fields are empty and the verdict is bad.
		assertScreen(extras("1"), "12.50", "Smith", "Good!: ID is valid", R.color.idgood);
		assertScreen(extras("2"), "12.50", "Smith", "Average: ID only just valid", R.color.idaverage);
		assertScreen(new Intent(), "", "", "Bad: ID NOT Valid!", R.color.idbad);
	}

	@Test
	public void showsThePhotoOrLeavesThePlaceholder() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 5 PNG, so a decoded width of 7 shows the sent image was shown; flag 0 passed to
		// encodeToString is Base64.DEFAULT.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ScrapManActivity a = open(new Intent().putExtra("Photo", Base64.encodeToString(png.toByteArray(), 0)));
		assertEquals(7, ((BitmapDrawable) photo(a)).getBitmap().getWidth());
		for (String bad : new String[] { "not base64!", "" }) {
			a = open(new Intent().putExtra("Photo", bad));
			// Each getDrawable call returns a new object, but drawables from the same resource
			// share their constant state, so identity of that state means the placeholder is still
			// in place.
			assertSame(a.getDrawable(R.drawable.photoid).getConstantState(), photo(a).getConstantState());
		}
	}

	@Test
	public void closeButtonFinishes() {
		ScrapManActivity a = open(extras("1"));
		a.findViewById(R.id.closebut).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void closesItselfAfterTenSeconds() throws InterruptedException {
		ScrapManActivity a = open(extras("1"));
		// These sleeps bracket the ten-second close by half a second either side, so the test
		// takes over ten seconds of real time.
		Thread.sleep(9500);
		assertFalse(a.isFinishing());
		Thread.sleep(1000);
		assertTrue(a.isFinishing());
	}

	@Test
	public void foregroundDispatchOnlyWhileResumed() {
		ActivityController<ScrapManActivity> c = Robolectric.buildActivity(ScrapManActivity.class, new Intent()).setup();
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(c.get()));
		assertSame(c.get(), nfc.getEnabledActivity());
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, nfc.getFilters()[0].getAction(0));
		assertEquals("*", nfc.getFilters()[0].getDataType(0)); // how IntentFilter stores "*/*"
		assertEquals(IsoDep.class.getName(), nfc.getTechLists()[0][0]);
		// Pausing must disable foreground dispatch for the same activity that enabled it.
		c.pause();
		assertSame(c.get(), nfc.getDisabledActivity());
	}

	@Test
	public void tappedCardGetsSelect() {
		ActivityController<ScrapManActivity> c = Robolectric.buildActivity(ScrapManActivity.class, new Intent()).setup();
		// An NDEF_DISCOVERED tap must cause no card traffic at all.
		c.newIntent(tap(NfcAdapter.ACTION_NDEF_DISCOVERED));
		assertTrue(Card.seen.isEmpty());
		c.newIntent(tap(NfcAdapter.ACTION_TECH_DISCOVERED));
		// By this point both delivered intents have produced log entries under this tag, the
		// ignored one included.
		assertEquals(2, ShadowLog.getLogsForTag("Foreground dispatch").size());
		assertEquals(SELECT, Card.seen);
	}

	@Test
	public void cardTappedWhileClosedStartsTheScreen() {
		Intent tap = tap(NfcAdapter.ACTION_TECH_DISCOVERED);
		ScrapManActivity a = open(tap);
		// Checks the manifest: the tech tap resolves to exactly this activity, and its meta-data
		// points at R.xml.tech.
		List<ResolveInfo> found = a.getPackageManager().queryIntentActivities(tap, PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(ScrapManActivity.class.getName(), found.get(0).activityInfo.name);
		assertEquals(R.xml.tech, found.get(0).activityInfo.metaData.getInt(NfcAdapter.ACTION_TECH_DISCOVERED));
		// Opening the screen with the tap intent itself also sends the SELECT exactly once.
		assertEquals(SELECT, Card.seen);
	}
}
