/*
 * Writes one debug line with the free and total heap of the runtime in kilobytes, the free share
 * as a whole percentage, and the size about to be allocated.
 */
package com.welderel.selrino.android.util;

import android.util.Log;

public class MemoryLog {

	private static final String LOG_TAG = "MemoryLog";
	public static int BYTE = 1024;

	public static void logMemory(long memSizeToAlloc) {
		int percent = (int) (freeMem() / 1f / totalMem() * 100);
		
		Log.d(LOG_TAG, "GC_BEFOR_ALLOC need " + (memSizeToAlloc / 1f / BYTE) + "K, " + percent
				+ "% free " + freeMem() + "K/" + totalMem() + "K, paused 0ms");
		
	}
	
	private static long freeMem() {
		return Runtime.getRuntime().freeMemory() / BYTE;
	}

	private static long totalMem() {
		return Runtime.getRuntime().totalMemory() / BYTE;
	}
}
