/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar), which no registry serves. The push
 * service behind it is this machine: register() makes a registration id and hands it to the app in
 * the REGISTRATION broadcast that the real service sends; the ids and the server flag are kept in
 * preferences of their own.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Keeps the registration id and server flag in its own preferences; unlike the GCM library,
 * register contacts no Google service but broadcasts an id made of the sender ids, a colon and a
 * random UUID, or an INVALID_SENDER error when none are given.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Checks only the API level; the library also requires the Google services framework
        // package to be installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 0);
            PackageInfo receivers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
            if (info == null || receivers.receivers == null || receivers.receivers.length == 0) {
                throw new IllegalStateException("No receiver for package " + context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String senders = senderIds.length == 0 ? "" : String.join(",", senderIds);
        Intent registration = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        registration.addCategory(context.getPackageName());
        if (senders.isEmpty()) {
            registration.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            registration.putExtra(EXTRA_REGISTRATION_ID, senders + ":" + UUID.randomUUID());
        }
        context.sendBroadcast(registration);
    }

    public static void unregister(Context context) {
        String old = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REG_ID).putBoolean(KEY_ON_SERVER, false).commit();
        if (!old.isEmpty()) {
            context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                    .addCategory(context.getPackageName()).putExtra(EXTRA_UNREGISTERED, old));
        }
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
