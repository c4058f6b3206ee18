/*
 * Called for each widget's remote adapter with the intent that carries the widget id.
 */
package com.welderel.selrino.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the home-screen widget's stack its items.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context, which outlives this call.
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }
}
