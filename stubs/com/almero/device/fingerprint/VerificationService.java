// Stand-in for the fingerprint device: its verification service and sensor, run by Robolectric.
package com.almero.device.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public class VerificationService extends Service {
	
	private static final String ACTION_VERIFICATION	= "btp.intent.action.verification";
	private static final String ACTION_CANCEL		= "btp.intent.action.cancel";
	
	private static final int PUBLISH_VERIFY			= 0x1004;
	
	private static Messenger sWaiting;
	
	public static void install(Context context) throws Exception {
		ShadowPackageManager packageManager = shadowOf( context.getPackageManager() );
		packageManager.addSystemSharedLibraryName( "com.almero.device.fingerprint" );
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		
		ComponentName service = new ComponentName( context, VerificationService.class );
		packageManager.addServiceIfNotPresent( service );
		IntentFilter filter = new IntentFilter( ACTION_VERIFICATION );
		filter.addAction( ACTION_CANCEL );
		packageManager.addIntentFilterForService( service, filter );
	}
	
	public static void serve(Application application){
		ShadowApplication shadow = shadowOf( application );
		while( shadow.getNextStoppedService() != null ) sWaiting = null;
		
		Intent intent;
		while( ( intent = shadow.getNextStartedService() ) != null )
			Robolectric.buildService( VerificationService.class, intent ).create().startCommand( 0, 0 );
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( ACTION_VERIFICATION.equals( intent.getAction() ) )
			sWaiting = intent.getParcelableExtra( "callbackMessenger", Messenger.class );
		else
			sWaiting = null;
		
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static void touch(Context context, String finger) throws RemoteException {
		if( sWaiting == null ) return;
		
		String enrolled = Settings.Secure.getString( context.getContentResolver(), FingerScanScreen.SETTING_FINGER );
		sWaiting.send( Message.obtain( null, PUBLISH_VERIFY, finger.equals( enrolled ) ? 0 : 1, 0 ) );
	}
}
