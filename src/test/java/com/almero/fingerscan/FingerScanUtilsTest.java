/*
 * Checks that fingerprint use is gated in three steps that must come in order. Device support
 * appears only after VerificationService.install, permission only after it is granted, and
 * enrolment only after the settings screen stores a finger. FingerScanHelper refuses each missing
 * step with its own exception.
 */
package com.almero.fingerscan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.almero.device.fingerprint.FingerScanScreen;
import com.almero.device.fingerprint.VerificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerScanUtilsTest {
	
	private final Application mApp = RuntimeEnvironment.getApplication();
	
	@Test
	public void checksSupportPermissionAndEnrolment() throws Exception {
		assertFalse( FingerScanUtils.isDeviceSupportFingerScan( mApp ) );
		VerificationService.install( mApp );
		assertTrue( FingerScanUtils.isDeviceSupportFingerScan( mApp ) );
		
		assertFalse( FingerScanUtils.hasFingerScanPermission( mApp ) );
		shadowOf( mApp ).grantPermissions( FingerScanUtils.FINGER_PRINT_PERMISSION );
		assertTrue( FingerScanUtils.hasFingerScanPermission( mApp ) );
		
		assertFalse( FingerScanUtils.isEnrolled( mApp ) );
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		FingerScanUtils.callRegisterSettings( activity );
		// The intent that callRegisterSettings started is replayed as FingerScanScreen, whose
		// touch stores the finger because none is stored yet.
		Robolectric.buildActivity( FingerScanScreen.class, shadowOf( activity ).getNextStartedActivity() ).setup().get().touch( "right-index" );
		assertTrue( FingerScanUtils.isEnrolled( mApp ) );
		
		// The finger stays stored, yet isEnrolled turns false once the permission is denied.
		shadowOf( mApp ).denyPermissions( FingerScanUtils.FINGER_PRINT_PERMISSION );
		assertFalse( FingerScanUtils.isEnrolled( mApp ) );
	}
	
	@Test
	public void refusesWithoutDevicePermissionOrEnrolment() throws Exception {
		// Exceptions come in gate order: IllegalAccessException with no device, SecurityException
		// without permission, then UnsupportedOperationException from requestVerify while nothing
		// is enrolled.
		assertThrows( IllegalAccessException.class, () -> new FingerScanHelper( mApp ) );
		VerificationService.install( mApp );
		assertThrows( SecurityException.class, () -> new FingerScanHelper( mApp ) );
		shadowOf( mApp ).grantPermissions( FingerScanUtils.FINGER_PRINT_PERMISSION );
		FingerScanHelper helper = new FingerScanHelper( mApp );
		assertThrows( UnsupportedOperationException.class, () -> helper.requestVerify( verified -> {} ) );
	}
}
