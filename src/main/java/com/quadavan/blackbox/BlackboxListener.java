/*
 * Callback for blackbox replies and timeouts; log output defaults to debug logging.
 */
package com.quadavan.blackbox;

import android.util.Log;

public  abstract class BlackboxListener{

	public abstract void onResponseReceived(byte[] data);

	public void onLogOutput(String data){
		Log.d(BlackboxCommunication.LOG_TAG, data);
	}
}
