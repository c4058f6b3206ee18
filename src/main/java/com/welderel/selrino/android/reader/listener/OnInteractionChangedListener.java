package com.welderel.selrino.android.reader.listener;

/**
 * Callback for changes of ZoomMode during user interaction; only the two modes below exist.
 */
public interface OnInteractionChangedListener {
    /**
     * Zoom mode for user interaction.
     */
    public enum ZoomMode {
        /**
         * In Zoom.
         */
        ZOOMED_IN,
        /**
         * Out Zoom.
         */
        ZOOMED_OUT;
    }

    /**
     * Fired when ZoomMode is changed.
     * @param mode New zoom mode.
     */
    void onZoomChanged(ZoomMode mode);
}
