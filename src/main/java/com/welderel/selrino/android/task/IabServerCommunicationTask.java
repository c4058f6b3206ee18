/*
 * Sends the purchase list to a server on a background thread, then polls a ticket URL from the
 * reply until the server reports a final status, and reports each stage to a listener. The flow is
 * doInBackground, then communicateToServer: it publishes a start code, and getHttpResponse sends
 * the request that createHttpRequest builds, using DELETE for cancellation, POST otherwise, and a
 * URL taken from the first purchase. Next, handleErrorCode logs the status, and
 * createTicketAndPoll reads ticket_url and polls it up to five times. Each outcome is published as
 * one of four integer codes, which onProgressUpdate turns into listener callbacks on the UI
 * thread. A non-2xx status publishes a fail code but does not stop the ticket step that follows.
 */
package com.welderel.selrino.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.welderel.selrino.android.dom.Purchase;
import com.welderel.selrino.android.exception.HttpRequestException;
import com.welderel.selrino.android.exception.InvalidPurchaseException;
import com.welderel.selrino.android.jsonentity.Ticket;
import com.welderel.selrino.android.listener.CommunicationListener;
import com.welderel.selrino.android.util.HttpRequest;
import com.welderel.selrino.android.util.PurchaseJsonBuilder;
import com.welderel.selrino.android.util.ServerUrlBuilder;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.PmxHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class IabServerCommunicationTask extends AsyncTask<String, Integer, Void> {
	
	/**
	 * The type picks the HTTP method, where only CANCEL_SUBSCRIPTION gives DELETE, and it is also
	 * passed to the URL and JSON builders.
	 */
	public enum Type { EDITION, SUBSCRIPTION, CANCEL_SUBSCRIPTION, RESTORE };
	
	/**
	 * KEY_TICKET names the nested object in each poll reply, and KEY_TICKET_URL names the
	 * top-level field in the first reply.
	 */
	public static final String KEY_TICKET = "ticket";
	public static final String KEY_TICKET_URL = "ticket_url";

	/**
	 * Progress codes carried through publishProgress; they only need to differ from each other for
	 * the switch in onProgressUpdate.
	 */
	private static final int INVOKE_START = 100;
	private static final int INVOKE_SUCCESS = 101;
	private static final int INVOKE_FAIL = 102;
	private static final int INVOKE_ERROR = 103;

	private static final String LOG_TAG = IabServerCommunicationTask.class.getSimpleName();
	/**
	 * Together with the 3000 ms sleep after each pending status, five polls give roughly 15
	 * seconds before a fail is published.
	 */
	private static final int MAX_POLL_COUNT = 5;
	
	private final ArrayList<Purchase> mPurchaseDataList;
	private final Type mType;
	
	
	private CommunicationListener mListener;

	/**
	 * Wraps the single purchase in a new list so getServerUrl and the JSON builder can always work
	 * on a list.
	 */
	public IabServerCommunicationTask(Purchase iabPurchaseData, Type type) {
		mPurchaseDataList = new ArrayList<Purchase>();
		mPurchaseDataList.add(iabPurchaseData);
		mType = type;
	}
	
	/**
	 * The list is kept by reference; if it is empty, getServerUrl throws and the task ends with an
	 * error code.
	 */
	public IabServerCommunicationTask(ArrayList<Purchase> iabPurchaseDataList, Type type) {
		mPurchaseDataList = iabPurchaseDataList;
		mType = type;
	}

	public void setCommunicationListener(CommunicationListener listener) {
		mListener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			communicateToServer();
		} catch (HttpRequestException e) {
			Log.e(LOG_TAG, ":: doInBackground :: Exception message:" + e.getMessage(), e);
			this.publishProgress(INVOKE_ERROR);
		}

		return null;
	}


	private void communicateToServer() throws HttpRequestException {
		// The start code is published before any network work, so the listener gets onStart first.
		publishProgress(INVOKE_START);
		final HttpResponse httpResponse = getHttpResponse();
		handleErrorCode(httpResponse);
		createTicketAndPoll(httpResponse);
	}

	private void handleErrorCode(HttpResponse httpResponse) {
		final StatusLine statusLine = httpResponse.getStatusLine();
		final int statusCode = statusLine.getStatusCode();
		// Both 201 and 200 count as accepted; any other status code only logs and publishes a fail
		// code.
		switch (statusCode) {
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_OK: {
			Log.i(LOG_TAG, ":: purchase.json send to server was valid : " + statusCode);
			break;
		}
		default: {
			Log.e(LOG_TAG, ":: server error with response status code : " + statusCode);
			publishProgress(INVOKE_FAIL);
		}
		}
	}
	
	/**
	 * creates the ticket url and starts the polling
	 * @param httpResponse
	 */
	private void createTicketAndPoll(HttpResponse httpResponse) {
		// IOException and JSONException are only printed, so no closing callback reaches the
		// listener for them; only NullPointerException publishes an error code.
		try {
			final String ticketUrl = getTicketUrl(httpResponse);
			HttpClient httpclient = new PmxHttpClient();
			// One HttpGet object is built once and executed again on every poll.
			final HttpGet httpget = getHttpGet(ticketUrl);
			pollForPurchaseStatus(httpclient, httpget);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
			// ends polling process with an error code 
			// in case there is are jsonproblems
			publishProgress(INVOKE_ERROR);
		}
	}
	
	/**
	 * Parses the response as json and retrieves the ticket url
	 * @param httpResponse
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	private String getTicketUrl(HttpResponse httpResponse)
			throws IOException, JSONException {
		// The whole body is read into one string before it is parsed as JSON.
		String response = getResponseAsString(httpResponse);
		JSONObject json = new JSONObject(response);
		String ticketUrl = json.optString(KEY_TICKET_URL);
		if (ticketUrl == null) {
			throw new NullPointerException("Ticket url is Null");
		}
		
		return ticketUrl;
	}
	
	/**
	 * returns the content of an HTTP-Response as a string
	 * @param response the HTTP-Response
	 * @return the String
	 * @throws IOException
	 */
	public String getResponseAsString(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream responseStream = entity.getContent();

		StringBuilder stringbuilder = new StringBuilder();
		// Lines are joined without separators, which JSON parsing tolerates because line breaks
		// are only whitespace; the 1024 is the reader's buffer size in chars.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream), 1024);

		String inputStr;
		while ((inputStr = bufferedReader.readLine()) != null) {
			stringbuilder.append(inputStr);
		}
		return stringbuilder.toString();
	}
	
	/**
	 * creates a HttpGet with ticket url and adds some headers
	 * @param ticketUrl the url to the ticket
	 * @return the get
	 */
	private HttpGet getHttpGet(String ticketUrl) {
		HttpGet httpget = new HttpGet(ticketUrl);
		httpget.setHeader("Accept", "application/json");
		httpget.setHeader("Content-Type", "application/json");
		return httpget;
	}

	/**
	 * Polls the server for the purchase status
	 * @param httpclient
	 * @param httpget
	 * @throws IOException
	 * @throws JSONException
	 */
	private void pollForPurchaseStatus(HttpClient httpclient, HttpGet httpget)
			throws IOException, JSONException {
		// Status 1 publishes success and status 2 publishes fail; any other value waits 3000 ms
		// and asks again. For example, statuses 0, 0, 1 give two sleeps and success on the third
		// request. Five pending statuses end in fail after the fifth sleep.
		int pollingCount = 0;
		while (pollingCount < MAX_POLL_COUNT) {
			Ticket ticket = getTicketFromResponse(httpclient, httpget);
			Log.i(LOG_TAG, ":: pollForPurchaseStatus :: server ticket status: "
					+ ticket.mStatus + " - pollingCount: " + pollingCount);
			if (ticket.mStatus == 1) {
				publishProgress(INVOKE_SUCCESS);
				// stops polling
				return;
			} else if (ticket.mStatus == 2) {
				publishProgress(INVOKE_FAIL);
				// stops polling
				return;
			} else {
				// try again - Wait 3s
				Utils.sleep(3000);
			}
			++pollingCount;
		}
		// Timeout no second status received
		publishProgress(INVOKE_FAIL);
	}

	/**
	 * extracts the ticket
	 * @param httpclient
	 * @param httpget
	 * @return the ticket
	 * @throws IOException
	 * @throws JSONException
	 */
	private Ticket getTicketFromResponse(HttpClient httpclient, HttpGet httpget)
			throws IOException, JSONException {
		// Each poll parses the outer JSON and hands the nested "ticket" object to Gson to map onto
		// Ticket. If that key is absent, optJSONObject returns null, and toString then throws
		// NullPointerException, which createTicketAndPoll turns into an error code.
		HttpResponse response = httpclient.execute(httpget);
		String responseAsString = getResponseAsString(response);
		JSONObject responseJson = new JSONObject(responseAsString);
		Gson gson = new Gson();
		return gson.fromJson(
				responseJson.optJSONObject(KEY_TICKET).toString(),
				Ticket.class);
		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// This runs on the UI thread; each publishProgress call here passes a single code, so only
		// values[0] is read.
		switch (values[0]) {
		case INVOKE_START: {
			invokeListenerStart();
			break;
		}
		case INVOKE_SUCCESS: {
			invokeListenerSuccess();
			break;
		}
		case INVOKE_FAIL: {
			invokeListenerFail();
			break;
		}
		case INVOKE_ERROR: {
			invokeListenerError();
		}
		}
	}

	private void invokeListenerStart() {
		// Each helper does nothing while no listener is set, so codes published before
		// setCommunicationListener is called are lost.
		if (mListener != null) {
			mListener.onStart();
		}
	}

	private void invokeListenerSuccess() {
		if (mListener != null) {
			mListener.onResponseCodeSuccess();
		}
	}

	private void invokeListenerFail() {
		if (mListener != null) {
			mListener.onResponseCodeFail();
		}
	}

	private void invokeListenerError() {
		if (mListener != null) {
			mListener.onError();
		}
	}

	private HttpResponse getHttpResponse() throws HttpRequestException {
		// Four checked exceptions are wrapped into HttpRequestException so doInBackground can
		// handle them with one catch.
		try {
			final PmxHttpClient postClient = new PmxHttpClient();
			return postClient.execute(createHttpRequest());

		} catch (IOException e) {
			throw new HttpRequestException(e);
		} catch (JSONException e) {
			throw new HttpRequestException(e);
		} catch (URISyntaxException e) {
			throw new HttpRequestException(e);
		} catch (InvalidPurchaseException e) {
			throw new HttpRequestException(e);
		}
	}

	private HttpUriRequest createHttpRequest() throws URISyntaxException, UnsupportedEncodingException, JSONException, InvalidPurchaseException, HttpRequestException {
		final HttpRequest httpRequest = new HttpRequest(getServerUrl());
		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.addHeader("Accept", "application/json");
		httpRequest.setMethod(mType == Type.CANCEL_SUBSCRIPTION ? HttpDelete.METHOD_NAME : HttpPost.METHOD_NAME);
		// The body is built from every purchase in the list, while the URL comes from the first
		// one only.
		final String purchaseJson = new PurchaseJsonBuilder(mType).buildPurchaseJson(mPurchaseDataList);
		final HttpEntity purchaseEntity = new StringEntity(purchaseJson);
		httpRequest.setEntity(purchaseEntity);
		return httpRequest;
	}

	private String getServerUrl() throws HttpRequestException {
		// Guards the get(0) below and turns an empty list into an error code in doInBackground.
		if (mPurchaseDataList.isEmpty()) {
			throw new HttpRequestException("no purchases for communication availabe, field mPurchaseDataList is empty");
		}
		// the server url is built from the first purchase
		final Purchase defaultPurchase = mPurchaseDataList.get(0);
		return ServerUrlBuilder.buildIabCommunicationUrl(defaultPurchase, mType);
	}
}
