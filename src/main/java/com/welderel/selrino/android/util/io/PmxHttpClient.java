/*
 * Extends the Apache DefaultHttpClient so its default parameters carry the application's generated
 * user-agent string for requests it sends.
 */
package com.welderel.selrino.android.util.io;

import com.welderel.selrino.android.SelriNoApplication;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class PmxHttpClient extends DefaultHttpClient {
	
	public PmxHttpClient() {
		HttpParams params = this.getParams();
		params.setParameter("http.useragent", SelriNoApplication.generateUserAgent());
	}
}
