package com.welderel.selrino.android.util;

import android.content.Intent;

import com.welderel.selrino.android.SelriNoApplication;

/**
 * Utility class for broadcast helper.
 * 
 *
 */
public final class BroadcastHelper {

	/** Action intent for update message. */
	public static final String UPDATE_UI  = "UPDATE_UI";
	/** Update category info. */
	public static final String UPDATE_CATEGORY_UI  = "UPDATE_CATEGORY_UI";
	/** Flag indicating that the category data are updated. */
	public static final String NOTIFY_CATEGORY_UI  = "NOTIFY_CATEGORY_UI";
	/** Show no connection text. */
	public static final String SHOW_NO_CONNECTION  = "SHOW_NO_CONNECTION";
	/** Hide no connection text. */
	public static final String HIDE_NO_CONNECTION  = "HIDE_NO_CONNECTION";
	/** Reload shop. */
	public static final String RELOAD_SHOP         = "RELOAD_SHOP";
	/** Reload covers. */
	public static final String RELOAD_COVERS       = "RELOAD_COVERS";
	/** Downlaod progress id. */
	public static final String DOWNLOAD_PROGRESS_ID = "DOWNLOAD_PROGRESS_ID";
	/** Flag indicating that a download is canceled. */
	public static final String DOWNLOAD_CANCELED   = "DOWNLOAD_CANCELED";
	/** Displayed image eMag id. */
	public static final String IMAGE_EMAG_ID = "IMAGE_EMAG_ID";

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private BroadcastHelper() {}

	/**
	 * Send a broadcast.
	 */
	public static void updateUI() {
		final Intent updateIntent = new Intent(BroadcastHelper.UPDATE_UI);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Update category UI.
	 */
	public static void updateCategoryUI() {
		Intent updateIntent = new Intent(UPDATE_CATEGORY_UI);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Notify that category UI should be updated.
	 */
	public static void notifyCategoryUI() {
		// Every category broadcast shares the UPDATE_CATEGORY_UI action. Receivers tell notify,
		// show and hide apart only by which boolean extra is present.
		Intent updateIntent = new Intent(UPDATE_CATEGORY_UI);
		updateIntent.putExtra(NOTIFY_CATEGORY_UI, true);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Show no connection text.
	 */
	public static void showNoConnection() {
		Intent updateIntent = new Intent(UPDATE_CATEGORY_UI);
		updateIntent.putExtra(SHOW_NO_CONNECTION, true);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Hide no connection text. 
	 */
	public static void hideNoConnection() {
		Intent updateIntent = new Intent(UPDATE_CATEGORY_UI);
		updateIntent.putExtra(HIDE_NO_CONNECTION, true);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Notify that shop should be reloaded.
	 */
	public static void reloadShop() {
		// The shop reload, cover reload and download progress broadcasts all use the UPDATE_UI
		// action and are told apart only by their extras; updateUI sends this action with no extra
		// at all.
		Intent updateIntent = new Intent(UPDATE_UI);
		updateIntent.putExtra(RELOAD_SHOP, true);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	public static void reloadCovers() {
		Intent updateIntent = new Intent(UPDATE_UI);
		updateIntent.putExtra(RELOAD_COVERS, true);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
	/**
	 * Carries the id together with the canceled flag, so a receiver can tell a progress update
	 * from a cancellation for the same item.
	 */
	public static void publishDownloadProgress(final long removableId, final boolean canceled) {
		Intent updateIntent = new Intent(UPDATE_UI);
		updateIntent.putExtra(DOWNLOAD_PROGRESS_ID, removableId);
		updateIntent.putExtra(DOWNLOAD_CANCELED, canceled);
		SelriNoApplication.getApplicationInstance().sendBroadcast(updateIntent);
	}
	
}
