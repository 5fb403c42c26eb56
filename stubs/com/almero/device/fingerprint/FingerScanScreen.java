// Stand-in for the fingerprint device: its scan and enrolment screens, run by Robolectric.
package com.almero.device.fingerprint;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

public class FingerScanScreen extends Activity {
	
	static final String SETTING_FINGER = "fingerscan_finger";
	
	public void touch(String finger){
		ContentResolver resolver = getContentResolver();
		String enrolled = Settings.Secure.getString( resolver, SETTING_FINGER );
		
		if( "android.intent.action.FingerScanSettings".equals( getIntent().getAction() ) || enrolled == null ){
			Settings.Secure.putInt( resolver, "fingerscan_enroll", 1 );
			Settings.Secure.putString( resolver, SETTING_FINGER, finger );
			setResult( 32 );
		}
		else
			setResult( finger.equals( enrolled ) ? 31 : RESULT_CANCELED );
		
		finish();
	}
}
