/*
 * Runs a scripted fingerprint session under Robolectric and prints each step. It installs the
 * verification service, grants the permission, starts FingerScanActivity and reports support,
 * permission and enrolment. When nothing is enrolled, it enrols the first listed finger through
 * the settings screen. It then verifies each later finger through one FingerScanHelper request,
 * and ends with a request that is left to time out.
 */
package com.almero.fingerscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.almero.device.fingerprint.FingerScanScreen;
import com.almero.device.fingerprint.VerificationService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerScanExample {
	
	/**
	 * Finger of the current loop round; the listener reads this field when called, so it must be
	 * set before touch.
	 */
	private String mFinger;
	
	@Test
	public void run() throws Exception {
		String[] fingers = System.getProperty( "fingers", "right-index,left-thumb,right-index" ).split( "," );
		Application app = RuntimeEnvironment.getApplication();
		VerificationService.install( app );
		shadowOf( app ).grantPermissions( FingerScanUtils.FINGER_PRINT_PERMISSION );
		FingerScanActivity activity = Robolectric.buildActivity( FingerScanActivity.class ).setup().get();
		
		System.out.println( "supported: " + FingerScanUtils.isDeviceSupportFingerScan( activity ) );
		System.out.println( "permission: " + FingerScanUtils.hasFingerScanPermission( activity ) );
		System.out.println( "enrolled: " + FingerScanUtils.isEnrolled( activity ) );
		if( FingerScanUtils.isEnrolled( activity ) == false ){
			FingerScanUtils.callRegisterSettings( activity );
			Robolectric.buildActivity( FingerScanScreen.class, shadowOf( activity ).getNextStartedActivity() ).setup().get().touch( fingers[0] );
			System.out.println( "enrolled: " + FingerScanUtils.isEnrolled( activity ) + " (" + fingers[0] + ")" );
		}
		
		FingerScanHelper helper = new FingerScanHelper( activity );
		helper.setOnTimeoutListener( () -> System.out.println( "timed out" ) );
		OnVerifyListener listener = verified -> System.out.println( mFinger + ": verified " + verified );
		// With the default list, left-thumb then right-index should print false then true, as the
		// verify test expects; serve in each round hands the service the helper's latest request.
		helper.requestVerify( listener, 5000 );
		for( int i = 1; i < fingers.length; i++ ){
			mFinger = fingers[i];
			VerificationService.serve( app );
			VerificationService.touch( app, mFinger );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		
		// No touch follows, so idling 5000 ms lets this request's timeout fire and print timed
		// out.
		helper.requestVerify( listener, 5000 );
		VerificationService.serve( app );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 5000 ) );
	}
}
