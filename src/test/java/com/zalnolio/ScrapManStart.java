/*
 * Runs ScrapManActivity outside the test suite, the way the launcher would. It switches NFC on and
 * takes the package's launch intent. Any of the four system properties that are set are copied
 * onto that intent as string extras. It then sets up the activity and prints its title, balance,
 * name, verdict with colour, and whether the photo is still the placeholder.
 */
package com.zalnolio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The start, run only by the README's start command: opens ScrapManActivity in Robolectric, with
 * NFC switched on, as the launcher would, with the extras given as -D options, and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapManStart {

	/**
	 * Shared with the test's setUp; it sets both the NFC hardware flag and the NFC system feature.
	 */
	static void switchOnNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void start() {
		switchOnNfc();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalnolio");
		for (String name : new String[] { "BalVal", "LName", "IDVal", "Photo" }) {
			// Properties that are not set are left off, so the activity sees those extras as
			// absent rather than empty.
			if (System.getProperty(name) != null) {
				intent.putExtra(name, System.getProperty(name));
			}
		}
		ScrapManActivity a = Robolectric.buildActivity(ScrapManActivity.class, intent).setup().get();
		TextView verdict = a.findViewById(R.id.tbIdValidated);
		ImageView iv = a.findViewById(R.id.imageView1);
		System.out.println("Title:   " + a.getTitle());
		System.out.println("Balance: " + ((TextView) a.findViewById(R.id.bal)).getText());
		System.out.println("Name:    " + ((TextView) a.findViewById(R.id.lname)).getText());
		System.out.println("Verdict: " + verdict.getText()
				+ String.format(" (colour #%06X)", verdict.getCurrentTextColor() & 0xFFFFFF));
		// Compares constant state, as the test does, since each getDrawable call returns a new
		// object.
		System.out.println("Photo:   " + (iv.getDrawable().getConstantState()
				== a.getDrawable(R.drawable.photoid).getConstantState() ? "placeholder" : "set"));
	}
}
