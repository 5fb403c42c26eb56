/*
 * Launches the fingerprint screen through an implicit intent after checking device support and
 * permission, then turns the returned result code into a single boolean for the stored listener.
 * requestVerifyActivity must run first so that mListener is set before onActivityResult arrives.
 */
package com.almero.fingerscan;

import android.app.Activity;
import android.content.Intent;

public class FingerScanActivity extends Activity {
	
	private static final String INTENT_REQUEST_FINGER_ACTIVITY = "com.almero.action.FINGERSCAN";
	
	private static final int REQUEST_FINGERSCAN	= 30;
	
	private static final int RESULT_VERIFY_OK	= 31;
	private static final int RESULT_ENROL_OK	= 32;
	
	private OnVerifyListener mListener;
	
	public void requestVerifyActivity(OnVerifyListener listener) throws SecurityException, IllegalAccessException{
		FingerScanUtils.checkInitDevice(getApplicationContext());
		
		mListener = listener;
		
		Intent intent = new Intent();
		intent.setAction( INTENT_REQUEST_FINGER_ACTIVITY );
		startActivityForResult( intent , REQUEST_FINGERSCAN );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == REQUEST_FINGERSCAN && mListener != null ){
			// Either result code counts as success; any other code, including a cancel, reports
			// false.
			if( resultCode == RESULT_VERIFY_OK || resultCode == RESULT_ENROL_OK )
				mListener.onVerified(true);
			else
				mListener.onVerified(false);
		}
	}

}
