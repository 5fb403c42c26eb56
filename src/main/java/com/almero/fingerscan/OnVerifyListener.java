/*
 * Callback receiving one verification outcome: true on success, false otherwise.
 */
package com.almero.fingerscan;

public interface OnVerifyListener {
	public void onVerified(boolean verified);
}
