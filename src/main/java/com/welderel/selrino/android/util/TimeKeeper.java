/*
 * Times one span at a time: startTimeKeeping stores a name and the current milliseconds in static
 * fields, and stopTimeKeeping logs the elapsed time under that name at debug level. A second start
 * before a stop overwrites the first.
 */
package com.welderel.selrino.android.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class TimeKeeper {
	private static final String LOG_TAG = "TimeKeeper";
	
	private static String mKeeperName = null;
	private static long mStartTime = 0;
	private long mStopTime = 0;
	private TimeKeeper mInstance = null;
	
	public static void startTimeKeeping(String keeperName) {
		mKeeperName = keeperName;
		mStartTime = System.currentTimeMillis();		
	}
	
	public static void stopTimeKeeping() {
		print(System.currentTimeMillis());
	}
	
	private static void print(long stopTime) {		
		StringBuilder result = new StringBuilder();
		
		result.append(mKeeperName).append(" needs: ");
		// toMillis on a millisecond value returns it unchanged, so a start at 1000 and a stop at
		// 1250 log 250ms.
		result.append(TimeUnit.MILLISECONDS.toMillis(stopTime - mStartTime)).append("ms");
		
		Log.d(LOG_TAG, ":: TimeKeeper :: " + result.toString());
	}
}
