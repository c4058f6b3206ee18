package com.welderel.selrino.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.shop.activity.TitleActivity;

/**
 * Static helpers that build and show alert dialogs at once. Each call creates a new dialog, and
 * the context passed in must be able to show a window.
 */
public class DialogHelper {

    /**
     * Wrapper function for {@link #showSingleAlertDialog} (context, titleId, messageId, null). Show a alert dialog.
     * Contains only a 'Ok' button
     * 
     * @param context
     *            The context
     * @param titleId
     *            The title id as alert dialog title
     * @param messageId
     *            The id for alert dialog message
     */
    public static void showSingleAlertDialog(Context context, int titleId, int messageId) {
        // Passes a null listener, so pressing OK only dismisses the dialog and no callback runs.
        showSingleAlertDialog(context, titleId, messageId, null);
    }

    /**
     * Show a alert dialog. Contains only a 'Ok' button
     * 
     * @param context
     *            The context
     * @param titleId
     *            The title id as alert dialog title
     * @param messageId
     *            The id for alert dialog message
     * @param onClickListener
     *            The onClick listener for the 'Ok' button
     */
    public static void showSingleAlertDialog(Context context, int titleId, int messageId,
            OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setPositiveButton(R.string.ok, onClickListener);
        // Not cancelable, so back or an outside touch cannot close it. The OK button is the only
        // way out, which makes the listener the single exit path.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Show a alert dialog. Contains only a 'Ok' button. This method looks very similar to the one above. But here a
     * String is passed as the message, while the method above takes a string resource id for the message
     * 
     * @param context
     *            The context
     * @param titleId
     *            The title id as alert dialog title
     * @param message
     *            The String for alert dialog message
     * @param onClickListener
     *            The onClick listener for the 'Ok' button
     */
    public static void showSingleAlertDialog(Context context, int titleId, String message,
            OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleId);
        // Same as the resource id overload, but the message text can be built at runtime, for
        // example from a server response.
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.ok, onClickListener);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Show a alert dialog. Contains only 'Positive' and 'Negative' buttons
     * 
     * @param context
     *            The context
     * @param titleId
     *            The title id as alert dialog title
     * @param messageId
     *            The id for alert dialog message
     * @param positiveTextId
     *            The string id for positive button text
     * @param negativeTextId
     *            The string id for negative button text
     * @param onClickListener
     *            The onClick listener for the positive and negative button
     */
    public static void showAlertDialog(Context context, int titleId, int messageId, int positiveTextId,
            int negativeTextId, OnClickListener onClickListener) {
        // One listener serves both buttons. It must check the which argument (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE) to tell them apart.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setPositiveButton(positiveTextId, onClickListener);
        alertDialogBuilder.setNegativeButton(negativeTextId, onClickListener);
        // This dialog is left cancelable. Back dismisses it without calling onClickListener, so
        // callers cannot count on a click for every dismissal.
        alertDialogBuilder.show();
    }

    /**
     * Show a alert dialog. Contains only 'Positive', 'Neutral' and 'Negative' buttons
     * 
     * @param context
     *            The context
     * @param titleId
     *            The title id as alert dialog title
     * @param messageId
     *            The id for alert dialog message
     * @param positiveTextId
     *            The string id for positive button text
     * @param neutralTextId
     *            The string id for neutral button text
     * @param negativeTextId
     *            The string id for negative button text
     * @param onClickListener
     *            The onClick listener for the positive, neutral and negative button
     */
    public static void showAlertDialog(Context context, int titleId, int messageId, int positiveTextId,
            int neutralTextId, int negativeTextId, OnClickListener onClickListener) {
        // Three buttons share one listener, told apart by which: BUTTON_POSITIVE, BUTTON_NEUTRAL
        // or BUTTON_NEGATIVE. As with the two-button form, back dismisses it without any click.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setPositiveButton(positiveTextId, onClickListener);
        alertDialogBuilder.setNeutralButton(neutralTextId, onClickListener);
        alertDialogBuilder.setNegativeButton(negativeTextId, onClickListener);
        alertDialogBuilder.show();
    }

    /**
     * String overload for titles and labels built at runtime. It stays cancelable, like the
     * resource id version.
     */
    public static void showAlertDialog(Context context, String titleString, String messageString,
            String positiveString, String negativeString, OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleString);
        alertDialogBuilder.setMessage(messageString);
        alertDialogBuilder.setPositiveButton(positiveString, onClickListener);
        alertDialogBuilder.setNegativeButton(negativeString, onClickListener);
        alertDialogBuilder.show();
    }

    /**
     * Show a alert dialog while download without wifi connection. Contains only 'Ok' and 'Cancel' buttons
     * 
     * @param activity
     *            The activity showing the dialog and starting the download
     * @param emagId
     *            The emag id for the edition
     * @param downloadUrl
     *            The url address for the download
     */
    public static void showAlertDialogDownloadWithoutWifi(final TitleActivity activity,
            final long emagId, final String downloadUrl) {
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Only OK starts the download. Cancel, or dismissing with back, just closes the
                // dialog and nothing is downloaded.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Runs on the UI thread from the click. The parameters are captured as final
                    // so the anonymous listener can use them.
                    DownloadManager.getInstance().downloadEdition(activity, emagId, downloadUrl);
                }
            }
        };
        showAlertDialog(activity, R.string.alert_dialog_download_without_wifi_title,
                R.string.alert_dialog_download_without_wifi_message, R.string.ok,
                R.string.cancel, onClickListener);
    }
}
