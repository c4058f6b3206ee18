package com.welderel.selrino.android.reader.listener;

import android.graphics.Matrix;

/**
 * Listener that will notify views :
 * <ul>
 *     <li>About matrix image zoom or pan changes.</li>
 *     <li>About actual matrix.</li>
 * </ul>
 */
public interface OnImageChangeListener {
    /**
     * Fired when matrix is changed.
     * @param matrix The actual matrix.
     */
    void onMatrixChanged(Matrix matrix);
}
