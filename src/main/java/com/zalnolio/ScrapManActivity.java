/*
 * Shows a person's balance, name and photo taken from the launching intent's extras, and colours
 * those fields by an ID check code. The screen closes itself after ten seconds through a timer
 * task, or when the close button is tapped, and onDestroy cancels that timer. While the activity
 * is in the foreground, NFC foreground dispatch sends IsoDep tag discoveries back to this
 * activity. There resolveIntent connects to the tag and sends one select command. onCreate builds
 * the dispatch settings that onResume and onPause later use to enable and disable dispatch, so it
 * must run before them.
 */
package com.zalnolio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ScrapManActivity extends Activity {


	/**
	 * Static, so the adapter, pending intent, filters and tech lists built in onCreate are shared
	 * across instances and read later by onResume and onPause.
	 */
	private static NfcAdapter mAdapter;
	private static PendingIntent mPendingIntent;
	private static IntentFilter[] mFilters;
	private static String[][] mTechLists;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrapman);
		setTitle("Scrap Man ID Check");
		// These stay empty when the intent has no extras; a key missing from existing extras gives
		// null instead.
		String BalVal="";
		String lName="";
		String photo="";
		String idChecked="";
		 Bundle extras = getIntent().getExtras();
		 if (extras != null) {
			 BalVal = extras.getString("BalVal");
			 lName = extras.getString("LName");
			 photo = extras.getString("Photo");
			 idChecked = extras.getString("IDVal");
		 }
		TextView tvBal = findViewById(R.id.bal);
		tvBal.setText(BalVal);
		TextView tvLName = findViewById(R.id.lname);
		tvLName.setText(lName);
		ImageView iv = findViewById(R.id.imageView1);
		// photo is expected as Base64 text; when StringToBitMap returns null the image view keeps
		// whatever the layout gave it.
		Bitmap bm = StringToBitMap(photo);
		if (bm!= null){
			iv.setImageBitmap(bm);
		};
		String IDC="";
		TextView tvIDVal = findViewById(R.id.tbIdValidated);
		
		// "1" means good and "2" means average; any other value, including null or empty, falls to
		// the bad branch. All three text views always share one colour.
		if ("1".equalsIgnoreCase(idChecked)){
			IDC = "Good!: ID is valid";
			tvLName.setTextColor(getResources().getColor(R.color.idgood));
			tvBal.setTextColor(getResources().getColor(R.color.idgood));
			tvIDVal.setTextColor(getResources().getColor(R.color.idgood));
		} else if ("2".equalsIgnoreCase(idChecked)) {
			IDC = "Average: ID only just valid";
			tvLName.setTextColor(getResources().getColor(R.color.idaverage));
			tvBal.setTextColor(getResources().getColor(R.color.idaverage));
			tvIDVal.setTextColor(getResources().getColor(R.color.idaverage));
		} else {
			IDC = "Bad: ID NOT Valid!";
			tvLName.setTextColor(getResources().getColor(R.color.idbad));
			tvBal.setTextColor(getResources().getColor(R.color.idbad));
			tvIDVal.setTextColor(getResources().getColor(R.color.idbad));
		}
		tvIDVal.setText(IDC);
		timer = new Timer();
		// The 10000 ms delay means EndDisplay runs finish on the timer's background thread.
		timer.schedule(new EndDisplay(), 10000);
		
		Button CloseBut = findViewById(R.id.closebut);
		CloseBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Set up the foreground dispatch.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes a tag found while this activity is on top arrive through onNewIntent
		// instead of starting a new instance.
		mPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			tech.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		mFilters = new IntentFilter[] { tech, };
		// Restricts dispatch to tags that expose IsoDep.
		mTechLists = new String[][] { new String[] { IsoDep.class.getName() } };	



		// Covers the case where a tag discovery itself launched the activity.
		resolveIntent(getIntent());
	}

	
	/**
	 * Any exception, such as malformed Base64, gives null, and BitmapFactory also returns null for
	 * bytes that do not form an image.
	 */
	public Bitmap StringToBitMap(String encodedString) { 
		try{ 
			byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
			Bitmap bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			return bitmap;
		} 
		catch(Exception e){
			e.getMessage();
			return null;
		} 
	} 

	class EndDisplay extends TimerTask {
		public void run() {
			finish();
		}
	}

	/**
	 * Only ACTION_TECH_DISCOVERED intents are acted on, so an ordinary launch does nothing here.
	 */
	void resolveIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

			Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			IsoDep isodep = IsoDep.get(t);

			// ISO 7816 SELECT by AID command APDU
			byte[] command = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10, 0x00 };

			try {
				isodep.connect();
				// The card's response is discarded.
				isodep.transceive(command);

				isodep.close();
			} catch (IOException e) {
				Log.e("ScrapMan", "Tag exchange failed", e);
				// After a failed exchange the connection is closed, and a second failure while
				// closing is ignored.
				try { isodep.close(); } catch (IOException c) { }
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Android requires foreground dispatch to be disabled before the activity leaves the
		// foreground, so it is paired with the disable call in onPause.
		mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
				mTechLists);

	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		resolveIntent(intent);

	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.disableForegroundDispatch(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

}
