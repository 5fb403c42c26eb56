/*
 * Runs a fingerprint verification through a system service. requestVerify restarts the service
 * with a Messenger that routes its replies to mCallbackHandler, and it arms a timeout on
 * mTimerHandler. On a verify reply the listener is told the outcome. A success then stops the
 * service, and a failure cancels and restarts it, re-arming the timeout each time. If no reply
 * arrives within mDelayTime, the timeout listener fires and the service is stopped. Both handlers
 * use the no-argument constructor, so the helper must be constructed on a thread that has a
 * Looper.
 */
package com.almero.fingerscan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class FingerScanHelper {
	
	private static final String TAG				= FingerScanHelper.class.getSimpleName();
	
	private final String ACTION_VERIFICATION 	= "btp.intent.action.verification";
	private final String ACTION_CANCEL			= "btp.intent.action.cancel";
	
	private OnVerifyListener mVerifyListener;
	private OnTimeoutListener mTimeoutListener;
	
	private Context mContext;
	
	private static final String INTENT_EXTRA_CALLBACK_MESENGER = "callbackMessenger";
	
	protected static final int TIMER_HANDLER = 10; 
	
	/**
	 * Only PUBLISH_VERIFY acts; the scan-progress codes are accepted and ignored. arg1 carries the
	 * result, and 0 means success.
	 */
	private Handler mCallbackHandler = new Handler(){
		
		private final int PUBLISH_FINGER_PRESENT 	= 0x1000;
		private final int PUBLISH_FINGER_SCANNING 	= 0x1001;
		private final int PUBLISH_FINGER_SCANNED	= 0x1002;
		private final int PUBLISH_PROCESS			= 0x1003;
		private final int PUBLISH_VERIFY			= 0x1004;
		
		private final int SUCCESS	= 0;
		
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			
			Log.v(TAG , "Callback result : " + result);
			
			switch(msg.what){
			case PUBLISH_FINGER_PRESENT:
				break;
				
			case PUBLISH_FINGER_SCANNING:
				break;
				
			case PUBLISH_FINGER_SCANNED:
				break;
				
			case PUBLISH_PROCESS:
				break;
				
			case PUBLISH_VERIFY:
				//Reset TIMEOUT timer!!
				mTimerHandler.removeMessages( TIMER_HANDLER );
				// Each verify reply pushes the deadline back a full mDelayTime. With the 30 s
				// default, a failed attempt at 20 s extends the session to 50 s.
				mTimerHandler.sendEmptyMessageDelayed( TIMER_HANDLER, mDelayTime );
				
				if( result == SUCCESS ){
					if( mVerifyListener != null ) mVerifyListener.onVerified(true);
					stopRequestVerify();
				}
				else {
					if( mVerifyListener != null ) mVerifyListener.onVerified(false);
					// do cancel...
					requestCancel();
				}
				
				break;
				
			default :
				
				break;
			}
		}
	};
	
	private static final long DELAY_TIME_DEFAULT = 30 * 1000;
	private long mDelayTime;
	
	private Handler mTimerHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			if( mTimeoutListener != null ) mTimeoutListener.onTimeouted();
			stopRequestVerify();
		}
	};
	
	public FingerScanHelper(Context context) throws IllegalAccessException, SecurityException{
		FingerScanUtils.checkInitDevice(context);
		
		mContext = context;
		mDelayTime = DELAY_TIME_DEFAULT;
	}
	
	public void requestVerify(OnVerifyListener verifyListener) throws UnsupportedOperationException {
		if( FingerScanUtils.isEnrolled(mContext) == true ){
			mVerifyListener = verifyListener;
			
			//Stop service....
			Intent verifyIntent = getServiceIntent( ACTION_VERIFICATION );
			// Stopping first ends any session still running, so the fresh start carries this
			// call's Messenger.
			mContext.stopService( verifyIntent );
			
			//Set callback Messenger && Start service
			verifyIntent.putExtra( INTENT_EXTRA_CALLBACK_MESENGER, new Messenger( mCallbackHandler ) );
			mContext.startService( verifyIntent );
			
			//Start timeout counter.
			mTimerHandler.removeMessages( TIMER_HANDLER );
			mTimerHandler.sendEmptyMessageDelayed( TIMER_HANDLER , mDelayTime );
		}
		else {
			String msg = "This user has not been enrolled fingerprint... please use FingerScanUtils.callRegisterSettings() to register fingerprint";
			throw new UnsupportedOperationException(msg);
		}
	}
	
	/**
	 * The delay is stored in mDelayTime, so later one-argument calls keep using it.
	 */
	public void requestVerify(OnVerifyListener listener, long delay) throws UnsupportedOperationException {
		setDelayTime(delay);
		
		requestVerify(listener);
	}
	
	public void setOnTimeoutListener(OnTimeoutListener listener){
		mTimeoutListener = listener;
	}
	
	public void setDelayTime( long delay ){
		mDelayTime = delay;
	}
	
	private void requestCancel(){
		//Send cancel request....
		Intent verifyIntent = getServiceIntent( ACTION_CANCEL );
		mContext.startService( verifyIntent );
		
		//Now.. Restart...
		verifyIntent = getServiceIntent( ACTION_VERIFICATION );
		verifyIntent.putExtra( INTENT_EXTRA_CALLBACK_MESENGER, new Messenger( mCallbackHandler ) );
		mContext.startService( verifyIntent );
		
	}
	
	private Intent getServiceIntent( String action ){
		Intent intent = new Intent( action );
		// Only services from system apps are matched, and the intent is made explicit with the
		// matched package and class.
		ServiceInfo service = mContext.getPackageManager().resolveService( intent, PackageManager.MATCH_SYSTEM_ONLY ).serviceInfo;
		return intent.setClassName( service.packageName, service.name );
	}
	
	public void stopRequestVerify(){
		// Removing the pending timeout first keeps a late timer from calling onTimeouted after an
		// explicit stop.
		mTimerHandler.removeMessages( TIMER_HANDLER );
		
		Intent verifyIntent = getServiceIntent( ACTION_VERIFICATION );
		mContext.stopService( verifyIntent );
	}
}
