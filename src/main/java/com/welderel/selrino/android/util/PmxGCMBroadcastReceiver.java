/*
 * Points the GCM broadcast receiver at the app's GCMIntentService by its fully qualified class
 * name, so that service receives the incoming messages.
 */
package com.welderel.selrino.android.util;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PmxGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.welderel.selrino.android.GCMIntentService";
	}

}
