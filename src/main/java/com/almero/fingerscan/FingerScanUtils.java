/*
 * Static checks that gate the fingerprint API. Device support is detected by the presence of a
 * named system shared library, permission by checkCallingOrSelfPermission, and enrollment by a
 * flag in Settings.Secure. checkInitDevice combines the first two and throws on failure; the
 * activity, fragment and helper all call it before doing anything else.
 */
package com.almero.fingerscan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

public class FingerScanUtils {

	private static final String INTENT_ACTION_ENROLL  		= "android.intent.action.FingerScanSettings";
	
	private static final String FINGERPRINT_ENROLL			= "fingerscan_enroll";
	
	public static final String FINGER_PRINT_PERMISSION		= "com.almero.fingerprint.security";
	
	/**
	 * Support is checked before permission, so an unsupported device reports
	 * IllegalAccessException even when the permission is also missing.
	 */
	protected static void checkInitDevice(Context context) throws IllegalAccessException, SecurityException{
		if( isDeviceSupportFingerScan( context ) == false ){
			String msg = "This device does not support finger scanning";
			throw new IllegalAccessException(msg);
		}
		
		if( hasFingerScanPermission(context) == false ){
			String msg = "Your application does not declare for " + FingerScanUtils.FINGER_PRINT_PERMISSION;
			throw new SecurityException(msg);
		}
	}
	
	public static boolean isDeviceSupportFingerScan(Context context){
		final String FINGERPRINT_LIBRARY = "com.almero.device.fingerprint";
		
		return hasSystemSharedLibraryInstalled(context, FINGERPRINT_LIBRARY);
	}
	
	public static  boolean hasFingerScanPermission(Context context){
		if( context.checkCallingOrSelfPermission(FINGER_PRINT_PERMISSION)
													== PackageManager.PERMISSION_GRANTED ){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * get system library (by name) and check library installed.
	 * @param context
	 * @param libraryName
	 * @return true if the library is installed, else false
	 */
	private static boolean hasSystemSharedLibraryInstalled(Context context, String libraryName){
		boolean hasLibraryInstalled = false;
		
		if( TextUtils.isEmpty(libraryName) == false ){
			final String[] installedLibraries = context.getPackageManager().getSystemSharedLibraryNames();
			// A null list from the package manager is treated as not installed.
			if( installedLibraries != null ){
				for( String name : installedLibraries ){
					if( libraryName.equals( name ) ){
						hasLibraryInstalled = true;
						
						break;
					}
				}
			}
		}
		
		return hasLibraryInstalled;
	}
	
	public static boolean isEnrolled(Context context){
		// Without the permission the secure setting is never read, and false is returned.
		if( hasFingerScanPermission( context ) == false ) return false;
		
		int isEnroll = Settings.Secure.getInt( context.getContentResolver(), 
												FINGERPRINT_ENROLL, 
												0 );
		
		// Only a value of exactly 1 counts; an absent setting defaults to 0 and reads as not
		// enrolled.
		if( isEnroll == 1 ) return true;
		else				return false;
	}
	
	public static void callRegisterSettings(Context context){
		// Opens the enrollment screen; nothing reports back when the user finishes.
		Intent enrollIntent = new Intent( INTENT_ACTION_ENROLL );
		context.startActivity( enrollIntent );
	}
}
