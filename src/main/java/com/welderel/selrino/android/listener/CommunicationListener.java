package com.welderel.selrino.android.listener;

/**
 * Listener interface to inform about success at connection events. 
 */
public interface CommunicationListener {
	
	/**
	 * Event, triggered to indicate server communication process start. 
	 */
	public void onStart();
	
	/**
	 * Event, triggered when server returns a successful response code. 
	 */
	public void onResponseCodeSuccess();
	
	/**
	 * Event, triggered when server returns a unsuccessful response code. 
	 */
	public void onResponseCodeFail();
	
	/**
	 * Event, triggered on connection related error. 
	 */
	public void onError();
}
