/*
 * Receives GCM callbacks and turns each push message into a system notification that opens
 * TitleActivity. onRegistered starts a task that sends the registration id to the server, unless
 * GCMRegistrar already marks it as registered there. onMessage stores the incoming intent in
 * mMessageIntent, then builds the notification. The notification helpers read the message extras
 * from that field, so it must be set before any of them runs.
 */
package com.welderel.selrino.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.PostGCMRegistrationIdTask;

/**
 * 
 * Handles the incoming push messages.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = GCMIntentService.class.getSimpleName();

	private static final String INTENT_KEY_MESSAGE = "message";	
	private static final String INTENT_KEY_BIG_CONTENT_TITLE = "big_content_title";
	private static final String INTENT_KEY_SUMMARY_TEXT = "summary_text";
	
	private Intent mMessageIntent;

	public GCMIntentService() {
		// The sender id comes from the branding properties, so SelriNoApplication must load them
		// before this service is constructed; otherwise getStringValue returns null.
		super(SelriNoApplication.getStringValue("gcm_sender_id"));
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Skipping the post when the server already holds the id avoids sending it again on every
		// repeated registration callback.
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			new PostGCMRegistrationIdTask(context).execute(registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		// Kept in a field rather than passed on, because getNotificationIntent and setInBoxStyle
		// both read their extras from it.
		mMessageIntent = message;
		generateUserNotification(context);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(LOG_TAG, ":: onError :: errorId = " + errorId);
	}

	/**
	 * Generates and displays a notification on the users device
	 * @param context
	 */
	private void generateUserNotification(Context context) {
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so a tap
		// delivers this message's extras, not stale ones.
		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0,
				getNotificationIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentTitle(context.getString(R.string.app_name));

		// Push message.
		notificationBuilder.setContentText(mMessageIntent
				.getStringExtra(INTENT_KEY_MESSAGE));

		// Small icon.
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);

		// Large icon.
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
				getResources(), R.drawable.icon));

		// Notification intent.
		notificationBuilder.setContentIntent(notificationIntent);

		// Sound.
		notificationBuilder.setSound(RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Display notification.
		Notification notification = notificationBuilder.build();
		// Removes the notification from the status bar once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new push replace the previous notification instead of stacking
		// another.
		notificationManager.notify(0, notification);
	}

	/**
	 * Builds the notifications {@link Intent}
	 * @param context the application context
	 * @return the notifications {@link Intent}
	 */
	public Intent getNotificationIntent(Context context) {
		Intent notificationIntent = new Intent(context, TitleActivity.class);
		// Passes the same "message" extra on to TitleActivity; it is null when the push carried no
		// such extra.
		notificationIntent.putExtra("com.welderel.selrino.android.shop.activity.TitleActivity.pusch_message", mMessageIntent.getStringExtra(INTENT_KEY_MESSAGE));		
		// If TitleActivity is already in the task, the activities above it are cleared and the
		// existing instance receives this intent instead of a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return notificationIntent;
	}

	/**
	 * Sets the Inbox style
	 * @param notificationBuilder notification
	 * @param messageLines the message content
	 */
	@SuppressWarnings("unused")
	private void setInBoxStyle(NotificationCompat.Builder notificationBuilder,
			String[] messageLines) {
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		inboxStyle.setBigContentTitle(mMessageIntent
				.getStringExtra(INTENT_KEY_BIG_CONTENT_TITLE));
		inboxStyle.setSummaryText(mMessageIntent
				.getStringExtra(INTENT_KEY_SUMMARY_TEXT));

		// Adds one inbox line per array element; a null array throws NullPointerException here.
		for (String message : messageLines) {
			inboxStyle.addLine(message);
		}
		notificationBuilder.setStyle(inboxStyle);
	}
}
