/*
 * Callback fired when verification gets no reply before the delay.
 */
package com.almero.fingerscan;

public interface OnTimeoutListener {
	public void onTimeouted();
}
