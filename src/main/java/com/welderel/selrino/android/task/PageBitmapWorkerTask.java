/*
 * Loads one page image, or two pages side by side, off the UI thread and hands the result to an
 * ImageZoomView. doInBackground takes the page paths as params and decodes through
 * decodePortraitBitmap or decodeLandscapeBitmap, which also push the original dimensions and scale
 * into the view. onPostExecute sets the bitmap only when the view's current drawable is an
 * AsyncDrawable that still points at this task. cancelPotentialWork and getBitmapWorkerTask both
 * find the running task through that same drawable. mFailed gathers failures from every step and
 * is passed to the optional Callback.
 */
package com.welderel.selrino.android.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.reader.view.ImageZoomView;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.EncryptionInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();

    /**
     * Sample-size values for the decoder: 1 keeps full resolution, 2 halves each side and 4
     * quarters it; BitmapFactory treats values below 1, such as IN_SIZE_NONE, like 1.
     */
    public static final int IN_SIZE_FULL = 1;
    public static final int IN_SIZE_MEDIUM = 2;
    public static final int IN_SIZE_LOW = 4;
    public static final int IN_SIZE_NONE = -1;
    /**
     * Pixel cap for the height of a portrait bitmap and for the combined width of a landscape
     * spread.
     */
    private static final int MAX_BITMAP_SIZE = 2048;

    /**
     * Weak so a pending task does not keep a discarded view alive; every get() here may return
     * null.
     */
    private final WeakReference<ImageZoomView> mImageViewReference;
    private final int mInSampleSize;
    private final boolean mAnimate;

    private String mImagePath = null;
    Rect mBounds = null;

    private final float[] mMatrixValues = new float[9];
    final Matrix mMatrix = new Matrix();

    private boolean mIsPortrait = true;
    private Callback mCallback;

    private int mCanvasBackgroundColor = Color.WHITE;
    /**
     * Set by any failing step on either thread and passed to the callback; an AsyncTask runs only
     * once, so it is never reset.
     */
    private boolean mFailed = false;

    public PageBitmapWorkerTask(final ImageZoomView imageView, int inSampleSize,
                                boolean animate, boolean isPortrait) {
        mImageViewReference = new WeakReference<ImageZoomView>(imageView);
        mInSampleSize = inSampleSize;
        mAnimate = animate;
        mIsPortrait = isPortrait;

        // A value not starting with '#' keeps white; one that starts with '#' but is malformed
        // makes Color.parseColor throw from the constructor.
        String readerBgColor = SelriNoApplication.getStringValue("color_reader_background");
        if(readerBgColor != null && readerBgColor.startsWith("#"))
            mCanvasBackgroundColor = Color.parseColor(readerBgColor);
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        // Stored before decoding so cancelPotentialWork can compare it; params[0] is the first
        // (left) page and may be null, with params[1] as the other page.
        mImagePath = params[0];
        try {
            bitmap = decodeSampledBitmapFromDisk(params);
        } catch (FileNotFoundException fnfe) {
            mFailed = true;
            Log.e(LOG_TAG, "::doInBackground:: " + fnfe.getMessage(), fnfe);
        } catch (OutOfMemoryError ome) {
            mFailed = true;
            FlurryHelper.logCatchError(LOG_TAG, "doInBackground",
                    ome.getMessage(), ome);
        }
        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task frees its bitmap at once, since nothing will display it.
        if (isCancelled() && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (mImageViewReference != null && bitmap != null) {
            ImageZoomView zoomableImageView = mImageViewReference.get();
            PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(zoomableImageView);

            // Only the task that the view's AsyncDrawable still names may set the image; a task
            // that was replaced drops its result here.
            if (this == bitmapWorkerTask && zoomableImageView != null) {
                setImageBitmap(zoomableImageView, bitmap);
            }
        }
    }

    private void setImageBitmap(
            final ImageZoomView zoomableImageView, Bitmap bitmap) {
        if (bitmap != null) {
            // With mAnimate the view fades from a transparent layer to the page over 200 ms;
            // otherwise the bitmap is set directly.
            if (mAnimate) {
                // Transition drawable with a transparent drawable and the final
                // bitmap
                final TransitionDrawable td = new TransitionDrawable(
                        new Drawable[]{
                                (Drawable) new ColorDrawable(
                                        android.R.color.transparent),
                                new BitmapDrawable(SelriNoApplication
                                        .getApplicationInstance().getResources(),
                                        bitmap)});

                zoomableImageView.setImageDrawable(td);
                td.startTransition(200);
            } else {
                zoomableImageView.setImageBitmap(bitmap);
            }
            // Turns off and clears the drawing cache so no cached drawing of the previous image is
            // kept.
            zoomableImageView.setDrawingCacheEnabled(false);
            zoomableImageView.destroyDrawingCache();
        } else {
            mFailed = true;
        }
        // Reached only from onPostExecute with a non-null bitmap, so the callback fires on the UI
        // thread after the image is in the view.
        if(mCallback != null){
            mCallback.onPageBitmapLoaded(zoomableImageView, mFailed);
        }
    }

    private Bitmap decodeSampledBitmapFromDisk(String... pageUri) throws FileNotFoundException  {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mInSampleSize;
        // RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;
        if (mIsPortrait) {
            // Portrait shows a single page: the first path, or the second when the first is null.
            bitmap = decodePortraitBitmap((pageUri[0] != null) ? pageUri[0] : pageUri[1], options);
        } else {
            bitmap = decodeLandscapeBitmap(options, pageUri);
        }
        return bitmap;
    }

    private Bitmap decodePortraitBitmap(String pageUri, BitmapFactory.Options options) throws FileNotFoundException {
        boolean isToLarge;
        ImageZoomView imageView = mImageViewReference.get();
        Bitmap bitmap = null;
        try{
            // Two bounds-only passes: the first at sample size 1 gives the original size for the
            // view, the second at the requested size gives the size to be decoded; tmpInSampleSize
            // holds the requested value in between.
            options.inJustDecodeBounds = true;
            int tmpInSampleSize = options.inSampleSize;
            options.inSampleSize = 1;

            BitmapWorkerTask.decodeFromFile(pageUri, options);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            options.inSampleSize = tmpInSampleSize;
            BitmapWorkerTask.decodeFromFile(pageUri, options);
            int width = options.outWidth;
            int height = options.outHeight;

            // Example: a sampled 2000x3000 page gives ratio 2048/3000, about 0.683, so height
            // becomes 2048 and width 1365.
            isToLarge =  height > MAX_BITMAP_SIZE;
            if (isToLarge) {
                float ratio = (float) MAX_BITMAP_SIZE / (float) height;
                height = MAX_BITMAP_SIZE;
                width = (int) (width * ratio);
            }

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;

            // The view gets the unsampled size and the final width after any cap.
            if(imageView != null){
                mImageViewReference.get().setOriginalImageDimensions(originalWidth, originalHeight);
                mImageViewReference.get().calcOriginalImageScale(width);
            }

            // Too tall: decode at the sample size, then scale down to the capped size with
            // filtering.
            if(isToLarge) {
                Bitmap orgBitmap = BitmapWorkerTask.decodeFromFile(pageUri, options);
                bitmap = Bitmap.createScaledBitmap(orgBitmap, width, height, true);
            }else{
                bitmap = BitmapWorkerTask.decodeFromFile(pageUri, options);
            }
        }catch(OutOfMemoryError e) {
            FlurryHelper.logCatchError(LOG_TAG, "decodePortraitBitmap", e.getMessage(), e);
            mFailed = true;
            options.inSampleSize = 2;
            bitmap = BitmapWorkerTask.decodeFromFile(pageUri, options);
        }

        return bitmap;
    }

    private Bitmap decodeLandscapeBitmap(final BitmapFactory.Options options, String... pageUri) throws FileNotFoundException {
        ImageZoomView imageView = mImageViewReference.get();
        Bitmap bitmap = null;
        try{
            Paint drawPaint = new Paint();
            drawPaint.setFilterBitmap(true);

            // Bounds come from the first non-null path only, so both halves use that page's size.
            options.inJustDecodeBounds = true;
            int tmpInSampleSize = options.inSampleSize;
            options.inSampleSize = 1;
            BitmapWorkerTask.decodeFromFile((pageUri[0] != null)
                    ? pageUri[0]: pageUri[1], options);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            options.inSampleSize = tmpInSampleSize;
            BitmapWorkerTask.decodeFromFile((pageUri[0] != null)
                    ? pageUri[0]: pageUri[1], options);
            int width = options.outWidth;
            int height = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;

            // Example: a sampled 1500x2000 page makes 3000 > 2048, ratio about 0.683, so each half
            // is 1024 wide and 1365 high, on a 2048x1365 canvas.
            if(width * 2 > MAX_BITMAP_SIZE) {
                float ratio = (float) MAX_BITMAP_SIZE / (float)(width * 2);
                width = MAX_BITMAP_SIZE / 2;
                height = (int) (height * ratio);
            }

            // Without a live view no bitmap is built and the task counts as failed.
            if(imageView != null){
                imageView.setOriginalImageDimensions(originalWidth, originalHeight);
                imageView.calcOriginalImageScale(width);
                // The canvas is two page widths; the background colour shows wherever a page path
                // is null.
                bitmap = Bitmap.createBitmap((width * 2), height, Bitmap.Config.RGB_565);
                if (bitmap != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(mCanvasBackgroundColor);
                    // The left page comes from pageUri[0] at x=0 and the right from pageUri[1] at
                    // x=width.
                    drawPage(pageUri[0], options, width, height, drawPaint, canvas, true);
                    drawPage(pageUri[1], options, width, height, drawPaint, canvas, false);
                }
            }else {
                mFailed = true;
            }

        }catch(OutOfMemoryError e) {
            FlurryHelper.logCatchError(LOG_TAG, "decodeLandscapeBitmap", e.getMessage(), e);
            mFailed = true;
            bitmap = null;
        }

        return bitmap;
    }

    private void drawPage(String pageUri, BitmapFactory.Options options, int width, int height,
                          Paint drawPaint, Canvas canvas, boolean isLeftPage) throws FileNotFoundException, OutOfMemoryError {
        // A null path or a zero size draws nothing and leaves the background showing.
        if (pageUri != null && width > 0 && height > 0) {
            final FileInputStream fis = new FileInputStream(pageUri);
            final EncryptionInputStream eis = new EncryptionInputStream(fis);
            // Decodes with the shared options (requested sample size, RGB_565), then stretches to
            // the target cell even if the aspect ratio differs.
            Bitmap page = BitmapFactory.decodeStream(eis, null, options);

            if(page != null){
                page = Bitmap.createScaledBitmap(page, width, height, true);
            }

            if (page != null && !page.isRecycled()) {
                canvas.drawBitmap(page, (isLeftPage) ? 0 : width, 0, drawPaint);
            }

            // A close failure marks the task failed even though the page was already drawn.
            try {
                eis.close();
                fis.close();
            } catch (IOException e) {
                mFailed = true;
                e.printStackTrace();
            }

            // The page is recycled once copied onto the canvas, since only the canvas bitmap is
            // returned.
            if (page != null) {page.recycle();}
        }
    }

    /**
     * Placeholder drawable that links a view to its loading task; the weak reference does not keep
     * a finished task alive while the placeholder shows.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<PageBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             PageBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<PageBitmapWorkerTask>(
                    bitmapWorkerTask);
        }

        public PageBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns the task behind the view's AsyncDrawable; gives null for a null view, for any other
     * drawable, or once the weak reference is cleared.
     */
    public static PageBitmapWorkerTask getBitmapWorkerTask(ImageZoomView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns true when a new load should start, cancelling a running task for another path;
     * returns false when the running task has the same path. The check compares references, so
     * only the same String object counts as the same path.
     */
    public static boolean cancelPotentialWork(String data, ImageZoomView imageView) {
        final PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            String bitmapData = bitmapWorkerTask.mImagePath;
            // A different image is being loaded -> cancel.
            if (bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same task is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;

    }

    /**
     * Receives the view and whether any step failed.
     */
    public interface Callback{
        void onPageBitmapLoaded(ImageZoomView view, boolean failed);
    }

}
