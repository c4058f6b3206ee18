package com.welderel.selrino.android.database.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;

import com.welderel.selrino.android.SelriNoApplication;

/**
 * Holds one hotzone read from the hotzone view; initRect must run before setMatrix, draw or
 * isClicked, since all of them use the paints or the rect it creates.
 */
public final class ViewHotzone {
    public static final String VIEW = "hotzone_view";

    public enum WidgetType {
        ZERO, IMAGE, HTML, TEXT, VIDEO, CLASSIC, PAGE, URL,
        AUDIO, THREESIXTY, SHOP, GAME, EMAIL, MAPS, GALLERY, POI, FACEBOOK, TWITTER, YOUTUBE
    }
    
    public static final String WIDGET_TYPE_AUDIO = "audio";
    public static final String WIDGET_TYPE_VIDEO = "video";
    public static final String WIDGET_TYPE_IMAGE = "image";
    public static final String WIDGET_TYPE_360 = "360";
    public static final String WIDGET_TYPE_YOUTUBE = "youtube";
    public static final String WIDGET_TYPE_SHOP = "shop";
    public static final String WIDGET_TYPE_GAME = "game";
    public static final String WIDGET_TYPE_EMAIL = "email";
    public static final String WIDGET_TYPE_MAPS = "maps";
    public static final String WIDGET_TYPE_GALLERY = "gallery";
    public static final String WIDGET_TYPE_FACEBOOK = "facebook";
    public static final String WIDGET_TYPE_TWITTER = "twitter";
    public static final String WIDGET_TYPE_TEXT = "text";
    public static final String WIDGET_TYPE_CLASSIC = "classic";
    public static final String WIDGET_TYPE_PAGE = "page";
    public static final String WIDGET_TYPE_URL = "url";
    public static final String WIDGET_TYPE_POI = "poi";

    public static final String ID = "id";
    public static final String TYPE = "type";
    
    public static final String X = "x";
    
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String WIDGET_TYPE = "widget_type";
    public static final String WIDGET_ICON = "widget_icon";
    public static final String PAGE_ID = "page_id";
    public static final String RESOURCE_ID = "resource_id";
    
    public static final String TYPE_ID = "type_id";
    public static final String SOURCE = "source";
    public static final String SOURCE_ID = "source_id";
    
    
    /**
     * Scratch buffer for Matrix.getValues, reused on every setMatrix call so no array is allocated
     * per frame.
     */
    private final float mValues[] = new float[9];
    private Paint mPaint;
    private Paint mPaintSearch;
    private Paint mPaintSearchBorder;
    private RectF mRect;
    public String mType;
    public String mWidgetIcon;
    public String mSource;
    public String mContent;
    
    public int mOldWidgetType;
    
    public long mPageId;
    public long mResourceId;
    
    public int mX;
    public int mY;
    public int mTransX;
    public int mTransY;
    public int mWidth;
    public int mHeight;
    public float mScale;
    public int mId;
    public WidgetType mWidgetType;
    public int mSourceId;
    
    /**
     * Alpha out of 255 for the search fill, so the page stays visible underneath.
     */
    private static final int ALPHA = 50;
    private float mRightOffset = 0;
    
    /**
     * Boolean which indicates if the hotzone is highlighted or not
     */
    private boolean mIsSearchResult = false;
    

    /**
     * Init paint objects for hotzone and search result and create the hotzone rect
     */
    public void initRect() {
        initHotzonePaint();
        initSearchPaint();
        
        // Starts in page coordinates; setMatrix later replaces it with screen coordinates.
        mRect = new RectF(mX, mY, mX + mWidth, mY + mHeight);
    }
    
    /**
     * Paint object for hotzone highlighting
     */
    private void initHotzonePaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // color.
        mPaint.setColor(
                Color.parseColor(SelriNoApplication.getStringValue(
                        "color_hotzone_highlighting")));
        mPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 px drawn, 5 px gap.
        PathEffect effects = new DashPathEffect(new float[] { 10, 5 }, 0);
        mPaint.setPathEffect(effects);
        mPaint.setStrokeWidth(2);
    }
    
    /**
     * Paint object for search result highlighting
     */
    private void initSearchPaint() {
        mPaintSearch = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearch.setColor(
                Color.parseColor(SelriNoApplication.getStringValue(
                        "color_hotzone_highlighting")));
        mPaintSearch.setAlpha(
                ALPHA);
        mPaintSearch.setStyle(Paint.Style.FILL);
        
        mPaintSearchBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearchBorder.setColor(
                Color.parseColor(SelriNoApplication.getStringValue(
                        "color_hotzone_highlighting")));
        mPaintSearchBorder.setStyle(Paint.Style.STROKE);
        mPaintSearchBorder.setStrokeWidth(2);
    }
    
    /**
     * Set and calculate the current matrix 
     * 
     * @param m matrix of the page image; its x scale is used for both axes
     */
    public void setMatrix(Matrix m) {
        
        
        m.getValues(mValues);
        // Screen x = translation + page x * (hotzone scale * matrix scale). For example mX 100,
        // offset 0, mScale 0.5, MSCALE_X 2 and MTRANS_X 30 give 30 + 100 * 1 = 130.
        int left = (int) (mValues[Matrix.MTRANS_X] + (mX + mRightOffset) * (mScale * mValues[Matrix.MSCALE_X]));
        // The x scale is also used for y, so a matrix with unequal x and y scales places the rect
        // vertically off.
        int top = (int)  (mValues[Matrix.MTRANS_Y] + mY * (mScale * mValues[Matrix.MSCALE_X]));
        int right = (int) (mValues[Matrix.MTRANS_X] + (mX + mRightOffset + mWidth) * (mScale * mValues[Matrix.MSCALE_X]));
        // Casting each edge to int truncates toward zero, so edges can shift by up to one pixel.
        int bottom = (int) (mValues[Matrix.MTRANS_Y] + (mY + mHeight) * (mScale * mValues[Matrix.MSCALE_X]));
    
        mRect.set(left, top, right, bottom);
    }
    
    public void setScale(float scale) {
        mScale = scale;
    }
    
    public void setRightOffset(float rightOffset) {
        mRightOffset = rightOffset;
    }
    
    /**
     * Method which should be called to draw the hotzone 
     * 
     * @param canvas canvas on which the hotzone should be drawn
     * @param isSearchResult boolean which indicates if the hotzone is highlighted cause of a search result
     */
    public void draw(Canvas canvas, boolean isSearchResult) {
        // The flag is kept, so later calls to draw(Canvas) go on using this highlight state.
        mIsSearchResult = isSearchResult;
        
        draw(canvas);
    }
    
    /**
     * Draw hotzone on given canvas
     * 
     * @param canvas canvas on which the hotzone should be drawn
     */
    public void draw(Canvas canvas) {
        
        // Search results are filled with the translucent search paint and get a solid border;
        // other hotzones get only a dashed outline.
        if (mIsSearchResult) {
            canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
            canvas.drawRoundRect(mRect, 5, 5, mPaintSearchBorder);
        } else {
            canvas.drawRoundRect(mRect, 5, 5, mPaint);
        }
    }

    
    /**
     * Test if coordinates are within this hotzone
     * 
     * @param x x-position
     * @param y y-position
     * @return true if coordinates are within hotzone, otherwise false
     */
    public boolean isClicked(int x, int y) {
        // Expects x and y in the same screen coordinates that setMatrix put the rect in.
        return mRect.contains(x, y);
    }
    
    /**
     * Returns the live rect, so changes by the caller move the hotzone itself.
     */
    public RectF getHotzoneRect() {
        return mRect;
    }
    
    /**
     * Set widget-type for current hotzone 
     * 
     * @param widgetType widget type name; unknown names leave the type unchanged
     */
    public void setHotzonesWidgetType(String widgetType) {
        // Matching is exact and case sensitive, and a null widgetType throws NullPointerException.
        // ZERO is never assigned here.
        if (widgetType.equals(WIDGET_TYPE_IMAGE)) {
            this.mWidgetType = WidgetType.IMAGE;
        } else if (widgetType.equals(WIDGET_TYPE_AUDIO)) {
            this.mWidgetType = WidgetType.AUDIO;
        } else if (widgetType.equals(WIDGET_TYPE_VIDEO)) {
            this.mWidgetType = WidgetType.VIDEO;
        } else if (widgetType.equals(WIDGET_TYPE_360)) {
            this.mWidgetType = WidgetType.THREESIXTY;
        } else if (widgetType.equals(WIDGET_TYPE_SHOP)) {
            this.mWidgetType = WidgetType.SHOP;
        } else if (widgetType.equals(WIDGET_TYPE_GAME)) {
            this.mWidgetType = WidgetType.GAME;
        } else if (widgetType.equals(WIDGET_TYPE_EMAIL)) {
            this.mWidgetType = WidgetType.EMAIL;
        } else if (widgetType.equals(WIDGET_TYPE_MAPS)) {
            this.mWidgetType = WidgetType.MAPS;
        } else if (widgetType.equals(WIDGET_TYPE_GALLERY)) {
            this.mWidgetType = WidgetType.GALLERY;
        } else if (widgetType.equals(WIDGET_TYPE_FACEBOOK)) {
            this.mWidgetType = WidgetType.FACEBOOK;
        } else if (widgetType.equals(WIDGET_TYPE_TWITTER)) {
            this.mWidgetType = WidgetType.TWITTER;
        } else if (widgetType.equals(WIDGET_TYPE_TEXT)) {
            this.mWidgetType = WidgetType.TEXT;
        } else if (widgetType.equals(WIDGET_TYPE_CLASSIC)) {
            this.mWidgetType = WidgetType.CLASSIC;
        } else if (widgetType.equals(WIDGET_TYPE_PAGE)) {
            this.mWidgetType = WidgetType.PAGE;
        } else if (widgetType.equals(WIDGET_TYPE_URL)) {
            this.mWidgetType = WidgetType.URL;
        } else if (widgetType.equals(WIDGET_TYPE_POI)) {
            this.mWidgetType = WidgetType.POI;
        } else if (widgetType.equals(WIDGET_TYPE_YOUTUBE)) {
            this.mWidgetType = WidgetType.YOUTUBE;
        }
    }

}
