/*
 * Covers both verify paths: FingerScanHelper talking to VerificationService through started
 * services and a callback messenger, and FingerScanActivity or FingerScanFragment starting the
 * scan screen for a result. setUp installs the device and grants the permission but enrols
 * nothing, so each test decides how the first finger gets stored. The service path is driven by
 * serve, touch and main-looper idling, and the screen path by scan.
 */
package com.almero.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.almero.device.fingerprint.FingerScanScreen;
import com.almero.device.fingerprint.VerificationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FingerScanVerifyTest {
	
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<Boolean> mResults = new ArrayList<>();
	private FingerScanActivity mActivity;
	
	@Before
	public void setUp() throws Exception {
		VerificationService.install( mApp );
		shadowOf( mApp ).grantPermissions( FingerScanUtils.FINGER_PRINT_PERMISSION );
		mActivity = Robolectric.buildActivity( FingerScanActivity.class ).setup().get();
	}
	
	/**
	 * Enrols right-index through the settings screen before building the helper, whose
	 * requestVerify refuses while nothing is enrolled.
	 */
	private FingerScanHelper enrolledHelper() throws Exception {
		FingerScanUtils.callRegisterSettings( mActivity );
		Robolectric.buildActivity( FingerScanScreen.class, shadowOf( mActivity ).getNextStartedActivity() ).setup().get().touch( "right-index" );
		return new FingerScanHelper( mActivity );
	}
	
	/**
	 * Replays the intent the host started for result as a FingerScanScreen, touches the finger,
	 * and returns the screen's code to the host with that same intent so the shadow finds its
	 * request. The codes are 32 after enrolling, 31 on a match and RESULT_CANCELED otherwise.
	 */
	private void scan(Activity host, String finger){
		Intent intent = shadowOf( host ).getNextStartedActivityForResult().intent;
		FingerScanScreen screen = Robolectric.buildActivity( FingerScanScreen.class, new Intent( intent ) ).setup().get();
		screen.touch( finger );
		shadowOf( host ).receiveResult( intent, shadowOf( screen ).getResultCode(), null );
	}
	
	@Test
	public void helperRetriesOtherFingerAndStopsOnEnrolledOne() throws Exception {
		enrolledHelper().requestVerify( mResults::add );
		VerificationService.serve( mApp );
		VerificationService.touch( mApp, "left-thumb" );
		shadowOf( Looper.getMainLooper() ).idle();
		// A wrong finger gives false, and the helper cancels and restarts; peek leaves the restart
		// queued for the next serve.
		assertEquals( "btp.intent.action.cancel", shadowOf( mApp ).getNextStartedService().getAction() );
		assertEquals( "btp.intent.action.verification", shadowOf( mApp ).peekNextStartedService().getAction() );
		
		VerificationService.serve( mApp );
		VerificationService.touch( mApp, "right-index" );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( List.of( false, true ), mResults );
		assertEquals( "btp.intent.action.verification", shadowOf( mApp ).getNextStoppedService().getAction() );
	}
	
	@Test
	public void helperTimesOutUnlessStopped() throws Exception {
		FingerScanHelper helper = enrolledHelper();
		helper.setOnTimeoutListener( () -> mResults.add( null ) );
		helper.requestVerify( mResults::add, 1000 );
		VerificationService.serve( mApp );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
		assertEquals( 1, mResults.size() );
		assertEquals( "btp.intent.action.verification", shadowOf( mApp ).getNextStoppedService().getAction() );
		
		// Re-requesting at 600 ms drops the first timer: at 1200 ms its 1000 ms deadline has
		// passed without a result, and stop leaves nothing to fire afterwards.
		helper.requestVerify( mResults::add, 1000 );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
		helper.requestVerify( mResults::add, 1000 );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
		helper.stopRequestVerify();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 5000 ) );
		assertEquals( 1, mResults.size() );
	}
	
	@Test
	public void activityTakesEnrolAndVerifyAsVerified() throws Exception {
		// Nothing is stored at first, so the first touch enrols right-index (32, true), the second
		// matches (31, true) and left-thumb fails (false).
		for( String finger : new String[]{ "right-index", "right-index", "left-thumb" } ){
			mActivity.requestVerifyActivity( mResults::add );
			scan( mActivity, finger );
		}
		ActivityController<FingerScanActivity> controller = Robolectric.buildActivity( FingerScanActivity.class ).setup();
		controller.get().requestVerifyActivity( mResults::add );
		// The list keeps three entries, so a result reaching the recreated activity does not reach
		// the listener set on the old one.
		scan( controller.recreate().get(), "right-index" );
		assertEquals( List.of( true, true, false ), mResults );
	}
	
	@Test
	public void fragmentHandsScanResultToListener() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity( Activity.class ).setup();
		Activity host = controller.get();
		FingerScanFragment fragment = new FingerScanFragment();
		host.getFragmentManager().beginTransaction().add( fragment, "scan" ).commitNow();
		fragment.requestVerifyActivity( mResults::add );
		scan( host, "right-index" );
		fragment.requestVerifyActivity( mResults::add );
		// The restored fragment is handed a result directly but adds nothing; only the first scan,
		// which enrols, yields true.
		controller.recreate().get().getFragmentManager().findFragmentByTag( "scan" ).onActivityResult( 30, 31, null );
		assertEquals( List.of( true ), mResults );
	}
}
