/*
 * Displays a bitmap in an ImageView that the user can pan, pinch-zoom and double-tap-zoom, driving
 * it all through one shared Matrix that is pushed to the view, to an optional hotzone overlay and
 * to an image-change listener. Touch events go first to an internal double-tap detector, then,
 * only while the mode is NONE, to an optional external detector, and finally to a mode switch that
 * moves or scales the matrix. After most changes centerImage clamps the scale and keeps the image
 * centered or edge-aligned. A new image or configuration sets a flag so the next onDraw recomputes
 * the scale limits once the view has its size.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welderel.selrino.android.reader.listener.OnImageChangeListener;
import com.welderel.selrino.android.reader.listener.OnInteractionChangedListener;
import com.welderel.selrino.android.reader.listener.PmxGestureListener;

public class ImageZoomView extends ImageView {
	
    /**
     * Touch state: ZOOM during a pinch, DRAG while the zoomed image can be panned, NONE at the fit
     * scale, when events may fall through to the external detector.
     */
    public enum Mode {
    	ZOOM,
        DRAG,
        NONE
    }
    
	private static final float MAX_SCALE = 50f;
	private static final float MIN_SCALE = 1f;
	private Mode mMode = Mode.NONE;
	private float mOldDist;
	private GestureDetector mGestureDetector;
	private HotzoneOverlayView mOverlay;
	private OnImageChangeListener mImageChangeListener;
	private OnInteractionChangedListener mOnInteractionChangedListener;
	private Rect mImageBounds;
	private GestureDetector mMainGestureDetector;
	/**
	 * Last touch position, used by handleDrag to compute the per-move delta; reset on ACTION_DOWN
	 * and when a second finger lifts.
	 */
	private float mStartX = -1;
	private float mStartY = -1;
	/**
	 * Scale limits recomputed by resetScale from the fit scale; these initial values only hold
	 * until the first draw after an image is set.
	 */
	private float mScaleMax = 50f;
	private float mScaleMin = 1f;
	/**
	 * Scratch buffer for the nine Matrix entries, reused by several methods; ensureZoomLevel works
	 * directly on whatever centerImage last loaded into it.
	 */
	private final float[] mMatrixValues = new float[9];
	private final Matrix mMatrix = new Matrix();
	private float mScale = mScaleMin;
	/**
	 * Float.MAX_VALUE marks that no translation is saved yet; checkMatrixMaxValues replaces it
	 * with a centered offset once an image is known.
	 */
	private float mTranslateX = Float.MAX_VALUE;
	private float mTranslateY = Float.MAX_VALUE;
	private final PointF mMidPoint = new PointF();
	/**
	 * Set when the image or configuration changes so onDraw recomputes the scale at a point where
	 * getWidth and getHeight are known.
	 */
	private boolean mNewBitmap = false;
	/**
	 * -1 means setToHighQuality has saved no scale; otherwise resetScale restores the zoom
	 * relative to the new max scale.
	 */
	private float mOldScale = -1f;
	private float mOldMaxScale;
	private float mOriginalScale;
	private int mOriginalWidth, mOriginalHeight;
    public boolean mIsHighQuality = false;
    private boolean mIsOldScale = false;
    private boolean mFillParent = true;
    private boolean mIsZoomed = false;
    /**
     * Last zoom mode reported to the listener; isZoomed reads it and onZoomChanged uses it to
     * suppress repeated notifications.
     */
    private OnInteractionChangedListener.ZoomMode mCurrentZoomMode = OnInteractionChangedListener.ZoomMode.ZOOMED_OUT;
    
	public ImageZoomView(Context c, AttributeSet attrs) {
		super(c, attrs);
		initGestureDetector();
	}
	
	public void animateHotzones(){
		if(mOverlay != null){
			mOverlay.startAnimation(-1);
		}
	}
	
	public void setHotzoneOverlay(HotzoneOverlayView overlay){
		mOverlay = overlay;
	}
	
	public void setOnImageChangeListener(OnImageChangeListener listener){
		mImageChangeListener = listener;
	}
	
	public void setGestureDetector(GestureDetector gd){
		mGestureDetector = gd;
	}
	
	public void setOnInteractionChangeListener(OnInteractionChangedListener listener){
		mOnInteractionChangedListener = listener;
	}
	
	public void setImageFillParent(boolean fillParent){
		mFillParent = fillParent;
	}
	
	/**
	 * Saves the current scale, max scale and translation so that, once the next bitmap arrives,
	 * resetScale can restore the same relative zoom and position. It does this only when an
	 * image-change listener is set, and it also enables double-tap zoom.
	 */
	public void setToHighQuality() {
		if(mImageChangeListener != null) {
			mOldScale = mScale;
			mOldMaxScale = mScaleMax;
			
			mMatrix.getValues(mMatrixValues);
			mTranslateX = mMatrixValues[Matrix.MTRANS_X];
		    mTranslateY = mMatrixValues[Matrix.MTRANS_Y];
			
			mIsHighQuality  = true;
		}
	}

	private void initGestureDetector() {
		// The anonymous subclass keeps the listener's defaults; every touch event is fed to this
		// detector so the double-tap callbacks below fire.
		mMainGestureDetector = new GestureDetector(new PmxGestureListener() {
		});
		mMainGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// A confirmed single tap goes to the overlay so it can test the tap against its
				// hotzones.
				if (mOverlay != null) {
					mOverlay.checkHotzoneOnClick(event);
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				if (mIsHighQuality) {
					float localX = event.getX();
					float localY = event.getY();
					mMatrix.getValues(mMatrixValues);
					
					// Toggles the zoom: at or above 5% over the fit scale it snaps back to the fit
					// scale, otherwise it jumps to the max scale. Example: with mScaleMin 0.5 the
					// threshold is 0.525, so a scale of 0.52 counts as zoomed out and zooms in.
					if (mMatrixValues[Matrix.MSCALE_X] >= mScaleMin * 1.05f) {
						mMatrixValues[Matrix.MTRANS_X] = getWidth() / 2 - (mImageBounds.right * mScaleMin)
								/ 2f;
						mMatrixValues[Matrix.MTRANS_Y] = getHeight() / 2 - (mImageBounds.bottom) * mScaleMin
								/ 2f;
						mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
						mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
						mScale = mScaleMin;
						setTouchMode(Mode.NONE);
						onZoomChanged(OnInteractionChangedListener.ZoomMode.ZOOMED_OUT);
					} else {
						// Offsets by the negative tap position at max scale; centerImage below
						// then adjusts the offset so no gap opens at an image edge that has moved
						// inward.
						mMatrixValues[Matrix.MTRANS_X] = -localX;
						mMatrixValues[Matrix.MTRANS_Y] = -localY;
						mMatrixValues[Matrix.MSCALE_X] = mScaleMax;
						mMatrixValues[Matrix.MSCALE_Y] = mScaleMax;
						mScale = mScaleMax;
						mIsZoomed = true;
						setTouchMode(Mode.DRAG);
						onZoomChanged(OnInteractionChangedListener.ZoomMode.ZOOMED_IN);
					}
					mMatrix.setValues(mMatrixValues);
					centerImage();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Bounds take the raw bitmap size with left and top at zero, which is why right and bottom
		// serve as width and height elsewhere.
		mImageBounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		checkMatrixMaxValues();
		mNewBitmap = true;
		// Lets the scale saved by setToHighQuality be applied once, on the next resetScale.
		mIsOldScale = true;
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable dr) {
		// A null drawable leaves the bounds and scale state untouched.
		if (dr != null) {
			mImageBounds = dr.getBounds();
			checkMatrixMaxValues();
			mNewBitmap = true;
		}
		super.setImageDrawable(dr);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-centers with the old scale now and flags a full rescale for the next draw, when the
		// new size applies.
		checkMatrixMaxValues();
		centerImage();
		mNewBitmap = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mOverlay != null) {
			mOverlay.invalidate();
		}
		// The scale depends on the view size, so the rescale is deferred to drawing and done once
		// per new image.
		if (mNewBitmap) {
			mNewBitmap = false;
			resetScale();
			centerImage();
		}
		super.onDraw(canvas);
	}

	/**
	 * Takes the fit scale as the smaller of the width and height ratios, which becomes the minimum
	 * scale, and the max is twice that. Without fill-parent the fit scale is capped at 1, so small
	 * images are not enlarged. Example: a 2000x1000 bitmap in a 1000x800 view gives min(0.5, 0.8)
	 * = 0.5, so min 0.5 and max 1.0.
	 */
	private void resetScale() {
		if(mFillParent){
			mScale = Math.min(
					getWidth() / (float) mImageBounds.right,
					getHeight() / (float) mImageBounds.bottom);
			mScaleMin = mScale;
		} else {
			mScale = Math.min(
					Math.min(getWidth() / (float) mImageBounds.right,
							getHeight() / (float) mImageBounds.bottom), 1f);
			mScaleMin = mScale;
		}
		mScaleMax = (mScale / 50f * 100f);
		
		// Restores a saved zoom as the same fraction of the max scale, e.g. old 0.8 of old max 1.0
		// with new max 2.0 gives 1.6; runs once per setImageBitmap.
		if(mOldScale != -1f && mIsOldScale){
			mIsOldScale = false;
			mScale = (mOldScale / mOldMaxScale * mScaleMax);
			mMode = mIsZoomed ? Mode.DRAG : Mode.NONE;
			onZoomChanged(mIsZoomed ? OnInteractionChangedListener.ZoomMode.ZOOMED_IN : OnInteractionChangedListener.ZoomMode.ZOOMED_OUT);
		}
		mMatrix.setScale(mScale, mScale);
		// Reapplies the last saved translation after the scale reset.
		if (mTranslateX != Float.MAX_VALUE && mTranslateY != Float.MIN_VALUE) {
			mMatrix.getValues(mMatrixValues);
			mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
			mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;
			mMatrix.setValues(mMatrixValues);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = (event.getAction());
		// Every event reaches the double-tap detector first, whatever the mode.
		mMainGestureDetector.onTouchEvent(event);
		// If the external detector consumes an event, the pan and pinch handling below is skipped
		// for it.
		if(mMode.equals(Mode.NONE) && mGestureDetector != null){
			if(mGestureDetector.onTouchEvent(event)){
				return true;
			}
		}
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Fills in a centered translation if none is saved yet, before the gesture starts.
			checkMatrixMaxValues();
			mStartX = event.getX();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP: {
			// a finger is no longer on the screen
			centerImage();
			// Releasing under 5% above the fit scale counts as zoomed out and hands events back to
			// the external detector; otherwise later touches pan.
			if(mScale < mScaleMin * 1.05f){
				mIsZoomed = false;
				setTouchMode(Mode.NONE);
				onZoomChanged(OnInteractionChangedListener.ZoomMode.ZOOMED_OUT);
			} else {
				setTouchMode(Mode.DRAG);
			}
			
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// a non-primary finger is no longer on the screen
			setTouchMode(Mode.DRAG);
			// When one of two fingers lifts, the drag continues from the other of the first two
			// pointers, so the image does not jump.
			int releasedIndex = event.getActionIndex();
			if(releasedIndex > -1 && releasedIndex < event.getPointerCount()){
				if(releasedIndex == 1){
					mStartX = event.getX(0);
					mStartY = event.getY(0);
				} else {
					mStartX = event.getX(1);
					mStartY = event.getY(1);
				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// a non-primary finger just pushed down
			setTouchMode(Mode.ZOOM);
			mOldDist = spacing(event);
			// Fingers closer than 10 pixels keep the previous pinch center.
			if (mOldDist > 10f) {
				midPoint(mMidPoint, event);
			}
			break;
		}

		case MotionEvent.ACTION_MOVE:
			if (mMode.equals(Mode.DRAG)) {
				handleDrag(event);
			} else if (mMode.equals(Mode.ZOOM)) {
				handleZoom(event);
			}
			// Pushed after every move so the overlay and the image listener follow the gesture.
			setImageMatrix(mMatrix);
			break;
		}

		return true;
	}

	/**
	 * Both notifying and recording happen only when a listener is set and the mode differs from
	 * the last one.
	 */
	private void onZoomChanged(OnInteractionChangedListener.ZoomMode newMode) {
		if(mOnInteractionChangedListener != null && mCurrentZoomMode != newMode){
			mOnInteractionChangedListener.onZoomChanged(newMode);
			mCurrentZoomMode = newMode;
		}
	}

	private void setTouchMode(Mode newMode){
		mMode = newMode;
	}
	
	@Override
	public Matrix getImageMatrix() {
		return mMatrix;
	}
	
	@Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        // Identity matrices are not forwarded to the overlay or the listener.
        if (mOverlay != null && !matrix.isIdentity()) {
        	mOverlay.setHotzoneMatrix(matrix);
        }
        if (mImageChangeListener != null && !matrix.isIdentity()) {
			mImageChangeListener.onMatrixChanged(matrix);
		}
    }

	/**
	 * Adds the finger movement since the last event to the current translation, saves that sum as
	 * the translation and lets centerImage clamp the matrix.
	 */
	private void handleDrag(MotionEvent event) {
		float diffX = (event.getX() - mStartX);
		float diffY = (event.getY() - mStartY);

		mStartX = event.getX();
		mStartY = event.getY();

		// first, get the current translate values
		mMatrix.getValues(mMatrixValues);
		float transX = mMatrixValues[Matrix.MTRANS_X];
		float transY = mMatrixValues[Matrix.MTRANS_Y];
		// now add the drag delta to the current translation
		mTranslateX = transX + diffX;
		mTranslateY = transY + diffY;
		mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
		mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;
		mMatrix.setValues(mMatrixValues);
		centerImage();
	}

	private void handleZoom(MotionEvent event) {
		float newDist = spacing(event);
		if (newDist > 10f) {
			// Scales step by step by the ratio to the previous distance, e.g. fingers moving from
			// 200 to 220 pixels apart scale by 1.1 around the pinch midpoint.
			float scale_by = newDist / mOldDist;
			mOldDist = newDist;

			// Tries the step on a copy and applies it only if the result stays within (min, max];
			// a step that would cross a limit is dropped rather than clamped.
			Matrix tempMatrix = new Matrix(mMatrix);
			tempMatrix.postScale(scale_by, scale_by, mMidPoint.x, mMidPoint.y);
			float[] temp = new float[9];
			tempMatrix.getValues(temp);

			if (temp[Matrix.MSCALE_X] <= mScaleMax && temp[Matrix.MSCALE_X] > mScaleMin) {
				mIsZoomed = true;				
				mMatrix.postScale(scale_by, scale_by, mMidPoint.x, mMidPoint.y);
				mMatrix.getValues(mMatrixValues);
				mScale = mMatrixValues[Matrix.MSCALE_X];
				onZoomChanged(OnInteractionChangedListener.ZoomMode.ZOOMED_IN);
			}
		}
	}

	/**
	 * On each axis where the scaled image fits, centers it; where it overflows, pins whichever
	 * edge has moved inward, top or left checked first, so no empty gap shows. Example: view
	 * height 800, scaled height 1200 and translate Y 50 leaves the top inside, so Y becomes 0.
	 */
	private void centerImage() {
		if (mImageBounds == null) {
			return;
		}
		// first, get the current translate values
		mMatrix.getValues(mMatrixValues);
		// Clamps the scale first because the fit tests below use mScale.
		ensureZoomLevel();

		// then set the bound flags
		boolean isImageTooHeight = (mImageBounds.bottom * mScale) > getHeight();
		boolean isImageTooWidth = (mImageBounds.right * mScale) > getWidth();
		boolean isTopInside = mMatrixValues[Matrix.MTRANS_Y] >= 0;
		boolean isBottomInside = (mMatrixValues[Matrix.MTRANS_Y] + (mImageBounds.bottom * mScale)) <= getHeight();
		boolean isLeftInside = mMatrixValues[Matrix.MTRANS_X] >= 0;
		boolean isRightInside = (mMatrixValues[Matrix.MTRANS_X] + (mImageBounds.right * mScale)) <= getWidth();

		// finally center the image
		if (!isImageTooHeight) {
			mMatrixValues[Matrix.MTRANS_Y] = (getHeight() - (mImageBounds.bottom * mScale)) / 2f;
		}
		if (!isImageTooWidth) {
			mMatrixValues[Matrix.MTRANS_X] = (getWidth() - (mImageBounds.right * mScale)) / 2f;
		}
		if (isImageTooHeight && isTopInside) {
			mMatrixValues[Matrix.MTRANS_Y] = 0f;
		} else if (isImageTooHeight && isBottomInside) {
			mMatrixValues[Matrix.MTRANS_Y] = getHeight() - (mImageBounds.bottom * mScale);
		}
		if (isImageTooWidth && isLeftInside) {
			mMatrixValues[Matrix.MTRANS_X] = 0f;
		} else if (isImageTooWidth && isRightInside) {
			mMatrixValues[Matrix.MTRANS_X] = getWidth() - (mImageBounds.right * mScale);
		}
		mMatrix.setValues(mMatrixValues);
		setImageMatrix(mMatrix);
	}
	
	/**
	 * Pulls a scale above the max back to the max around the last pinch midpoint, and snaps any
	 * scale under 5% above the minimum to the minimum without moving the translation, then syncs
	 * mScale.
	 */
	private void ensureZoomLevel(){
		if(mMatrixValues[Matrix.MSCALE_X] > mScaleMax){
			Matrix tempMatrix = new Matrix();
			float[] temp = new float[9];
			tempMatrix.setValues(mMatrixValues);
			tempMatrix.postScale(mScaleMax / mMatrixValues[Matrix.MSCALE_X], mScaleMax / mMatrixValues[Matrix.MSCALE_X], mMidPoint.x, mMidPoint.y);
			tempMatrix.getValues(temp);
			mMatrixValues[Matrix.MTRANS_X] = temp[Matrix.MTRANS_X];
			mMatrixValues[Matrix.MTRANS_Y] = temp[Matrix.MTRANS_Y];
			mMatrixValues[Matrix.MSCALE_X] = mScaleMax;
			mMatrixValues[Matrix.MSCALE_Y] = mScaleMax;
		}
		
		if(mMatrixValues[Matrix.MSCALE_X] < mScaleMin * 1.05f){
			mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
			mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
		}
		mScale = mMatrixValues[Matrix.MSCALE_X];
	}
	
	/**
	 * Resets to the fit scale, re-centers and reports zoomed out.
	 */
	public void zoomOut() {
		mMatrix.getValues(mMatrixValues);
		mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
		mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
		mScale = mMatrixValues[Matrix.MSCALE_X];
		mMatrix.setValues(mMatrixValues);
		centerImage();
		onZoomChanged(OnInteractionChangedListener.ZoomMode.ZOOMED_OUT);
	}

	/**
	 * Computes a centered translation from the current scale, but only while no translation is
	 * saved yet, and writes it into the scratch values.
	 */
	private void checkMatrixMaxValues() {
		if(mImageBounds == null){
			return;
		}
		if (
				mTranslateX == Float.MAX_VALUE || 
				(mTranslateY == Float.MAX_VALUE && !mImageBounds.isEmpty())
			) {
			mTranslateY = getHeight() / 2 - (mImageBounds.bottom * mScale) / 2f;
			mTranslateX = getWidth() / 2 - (mImageBounds.right * mScale) / 2f;
			mMatrix.getValues(mMatrixValues);
			mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
			mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;
		}
	}

	/**
	 * With fewer than two pointers it returns the last distance, so the pinch ratio is 1 and
	 * nothing scales.
	 */
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		} else {
			return mOldDist;
		}
	}

	private void midPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			float x = 0;
			float y = 0;
			x = event.getX(0) + event.getX(1);
			y = event.getY(0) + event.getY(1);
			point.set(x / 2f, y / 2f);
		}
	}

	/**
	 * Records the source image size, dropping fractional pixels.
	 */
	public void setOriginalImageDimensions(float width, float height) {
		mOriginalWidth = (int) width;
		mOriginalHeight = (int) height;
	}
	
	/**
	 * Ratio of the displayed width to the recorded original width, e.g. 500 over 2000 gives 0.25;
	 * the overlay must be set, and setOriginalImageDimensions must run first or the divisor is
	 * zero.
	 */
	public void calcOriginalImageScale(float newWidth) {
		mOriginalScale = ((float) newWidth / (float) mOriginalWidth);
		mOverlay.setOriginalImageScale(newWidth, mOriginalWidth);
	}
	
	public float getOriginalImageScale() {
		return mOriginalScale;
	}
	
	public int getOriginalWidth() {
		return mOriginalWidth;
	}
	
	public int getOriginalHeight() {
		return mOriginalHeight;
	}
	
	/**
	 * Reflects the last reported zoom mode, which only changes while an interaction listener is
	 * set.
	 */
	public boolean isZoomed(){
		return mCurrentZoomMode == OnInteractionChangedListener.ZoomMode.ZOOMED_IN;
	}
	
	@SuppressWarnings("unused")
	private void debugMatrix(Matrix m){
		float[] values = new float[9];
		m.getValues(values);
		
		String mperspx0 = "\t Matrix.MPERSP_0 = " + values[Matrix.MPERSP_0];
		String mperspx1 = "\t Matrix.MPERSP_1 = " + values[Matrix.MPERSP_1];
		String mperspx2 = "\t Matrix.MPERSP_2 = " + values[Matrix.MPERSP_2];
		String mscalex = "\t Matrix.MSCALE_X = " + values[Matrix.MSCALE_X];
		String mscaley = "\t Matrix.MSCALE_Y = " + values[Matrix.MSCALE_Y];
		String mskewx = "\t Matrix.MSKEW_X = " + values[Matrix.MSKEW_X];
		String mskewy = "\t Matrix.MSKEW_Y = " + values[Matrix.MSKEW_Y];
		String mtransx = "\t Matrix.MTRANS_X = " + values[Matrix.MTRANS_X];
		String mtransy = "\t Matrix.MTRANS_Y = " + values[Matrix.MTRANS_Y];
		
		String msg = 	""
						+ mperspx0 
						+ mperspx1
						+ mperspx2
						+ mscalex
						+ mscaley
						+ mskewx
						+ mskewy
						+ mtransx
						+ mtransy
			;
		
		Log.d("DEBUG", ":: debugMatrix :: " + msg);
	}
	
}
