/*
 * An icon view marking one hotzone, paired with a separate circle image view drawn beneath it. The
 * hotzone rectangle and the second-page flag are public fields that the owner fills in and reads
 * when positioning. The icon comes from either a string type from the new schema or an integer
 * type id from the old one, and unknown values fall back to the link icon. The circle is not a
 * child of this view, so the owner must add getCircle() to the same layout. setLayoutParams copies
 * the params to the circle so both stay aligned, and animateWidget moves only the circle.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.Constants;

public class WidgetView extends ImageView {

    /**
     * Matched with exact, case-sensitive equals in getWidgetIconId. "classic", "url", "page" and
     * "poi" have no branch there and get the link icon.
     */
    public static final String ICON_TYPE_IMAGE = "image";
    public static final String ICON_TYPE_TEXT = "text";
    public static final String ICON_TYPE_AUDIO = "audio";
    public static final String ICON_TYPE_VIDEO = "video";
    public static final String ICON_TYPE_360 = "360";
    public static final String ICON_TYPE_SHOP = "shop";
    public static final String ICON_TYPE_GAME = "game";
    public static final String ICON_TYPE_EMAIL = "email";
    public static final String ICON_TYPE_MAPS = "maps";
    public static final String ICON_TYPE_GALLERY = "gallery";
    public static final String ICON_TYPE_FACEBOOK = "facebook";
    public static final String ICON_TYPE_TWITTER = "twitter";
    public static final String ICON_TYPE_YOUTUBE = "youtube";
    public static final String ICON_TYPE_CLASSIC =  "classic";
    public static final String ICON_TYPE_URL = "url";
    public static final String ICON_TYPE_PAGE = "page";
    public static final String ICON_TYPE_POI = "poi";

    /**
     * Hotzone rectangle in the page image's own units, before any zoom; PageFragment scales it by
     * the current image matrix.
     */
    public int mHotzoneX;
    public int mHotzoneY;
    public int mHotzoneWidth;
    public int mHotzoneHeight;

    /**
     * A standalone view that is not attached here; the owner adds it to the layout before the
     * widget so the icon draws on top.
     */
    private ImageView mCircle;
    private Animation mAnimation;
    public int mResourceId;

    /**
     * True when the rectangle is relative to the second of two pages, so positioning adds the
     * first page's original width to x.
     */
    public boolean mIsSecondPage;

    /**
     * The circle and the animation are created once per widget and reused by every animateWidget
     * call.
     */
    public WidgetView(Context context) {
        super(context);
        initCircle(context);
        initAnimation();
    }

    private void initCircle(Context context) {
        mCircle = new ImageView(context);
        mCircle.setBackgroundResource(R.drawable.widget_blue_circle);
    }

    public ImageView getCircle() {
        return mCircle;
    }

    public void animateWidget() {
        // Only the circle animates; the icon itself stays still.
        mCircle.startAnimation(mAnimation);
    }

    private void initAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.widgets_animation);
    }

    public void setBackgroundWithType(String iconType) {
        // Used for the new schema, where the type comes from the widget_icon column.
        setBackgroundResource(getWidgetIconId(iconType));
    }

    public void setBackgroundWithType(int resourceType) {
        // Used for the old schema, where the type comes from the integer type_id column.
        setBackgroundResource(getWidgetResourceId(resourceType));
    }

    /**
     * iconType must be non-null because equals is called on it first. The branches are tried in
     * order, for example "video" gives widget_button_play, "maps" gives widget_button_gmap, and
     * "poi" or any unlisted string gives widget_button_link.
     */
    private int getWidgetIconId(String iconType) {
        return iconType.equals(WidgetView.ICON_TYPE_IMAGE) ?
                R.drawable.widget_button_image :
                iconType.equals(WidgetView.ICON_TYPE_TEXT) ?
                        R.drawable.widget_button_text :
                        iconType.equals(WidgetView.ICON_TYPE_AUDIO) ?
                                R.drawable.widget_button_audio :
                                iconType.equals(WidgetView.ICON_TYPE_VIDEO) ?
                                        R.drawable.widget_button_play :
                                        iconType.equals(WidgetView.ICON_TYPE_360) ?
                                                R.drawable.widget_button_360 :
                                                iconType.equals(WidgetView.ICON_TYPE_SHOP) ?
                                                        R.drawable.widget_button_shop :
                                                        iconType.equals(WidgetView.ICON_TYPE_GAME) ?
                                                                R.drawable.widget_button_games :
                                                                iconType.equals(WidgetView.ICON_TYPE_EMAIL) ?
                                                                        R.drawable.widget_button_email :
                                                                        iconType.equals(WidgetView.ICON_TYPE_MAPS) ?
                                                                                R.drawable.widget_button_gmap :
                                                                                iconType
                                                                                        .equals(WidgetView
                                                                                                .ICON_TYPE_GALLERY) ?
                                                                                        R.drawable
                                                                                                .widget_button_imagegallery :
                                                                                        iconType.equals(WidgetView
                                                                                                .ICON_TYPE_FACEBOOK) ?
                                                                                                R.drawable
                                                                                                        .widget_button_facebook :
                                                                                                iconType.equals(
                                                                                                        WidgetView
                                                                                                                .ICON_TYPE_TWITTER) ?
                                                                                                        R.drawable
                                                                                                                .widget_button_twitter :
                                                                                                        iconType
                                                                                                                .equals
                                                                                                                        (WidgetView
                                                                                                                                .ICON_TYPE_YOUTUBE) ?
                                                                                                                R
                                                                                                                        .drawable
                                                                                                                        .widget_button_youtube : R
                                                                                                                .drawable.widget_button_link;
    }

    /**
     * JPEG maps to the image icon. Any id with no case, including unknown ones, gets the link
     * icon, the same fallback the string version uses.
     */
    private int getWidgetResourceId(int resourceType) {
        int resourceId;
        switch (resourceType) {
            case Constants.RESOURCE_TYPE_JPEG:
                resourceId = R.drawable.widget_button_image;
                break;
            case Constants.RESOURCE_TYPE_TEXT:
                resourceId = R.drawable.widget_button_text;
                break;
            case Constants.RESOURCE_TYPE_VIDEO:
                resourceId = R.drawable.widget_button_play;
                break;
            case Constants.RESOURCE_TYPE_AUDIO:
                resourceId = R.drawable.widget_button_audio;
                break;
            case Constants.RESOURCE_TYPE_360:
                resourceId = R.drawable.widget_button_360;
                break;
            case Constants.RESOURCE_TYPE_SHOP:
                resourceId = R.drawable.widget_button_shop;
                break;
            case Constants.RESOURCE_TYPE_GAME:
                resourceId = R.drawable.widget_button_games;
                break;
            case Constants.RESOURCE_TYPE_EMAIL:
                resourceId = R.drawable.widget_button_email;
                break;
            case Constants.RESOURCE_TYPE_MAPS:
                resourceId = R.drawable.widget_button_gmap;
                break;
            case Constants.RESOURCE_TYPE_GALLERY:
                resourceId = R.drawable.widget_button_imagegallery;
                break;
            case Constants.RESOURCE_TYPE_FACEBOOK:
                resourceId = R.drawable.widget_button_facebook;
                break;
            case Constants.RESOURCE_TYPE_TWITTER:
                resourceId = R.drawable.widget_button_twitter;
                break;
            case Constants.RESOURCE_TYPE_YOUTUBE:
                resourceId = R.drawable.widget_button_youtube;
                break;
            default:
                resourceId = R.drawable.widget_button_link;
                break;
        }
        return resourceId;
    }

    /**
     * This overloads rather than overrides View.setLayoutParams. It runs only when the argument's
     * static type is RelativeLayout.LayoutParams, and a call through the base type leaves the
     * circle unchanged. Both views share the same params object, so a later change to it moves
     * both.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        super.setLayoutParams(params);
        mCircle.setLayoutParams(params);
    }
}
