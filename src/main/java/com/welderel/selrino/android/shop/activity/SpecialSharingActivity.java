/*
 * Shows a sharing screen with an optional list of special interests. Branding flags decide which
 * share buttons appear, and the intent extras supply the edition id, page index, content type and
 * image path. onCreate starts a background thread that decodes that image, or the app icon if no
 * path is given. For image content it may scale the bitmap down, then writes it under sharing/ and
 * stores its file URI. createShareIntent joins that thread before attaching the image, so the
 * share buttons wait until compression has finished. List rows open a URL, and the share buttons,
 * the menu key and touches that no view handles all close the screen.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.ShareFacebookActivity;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.task.DownloadEditionCoverTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.Sharing;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SpecialSharingActivity extends ShareFacebookActivity {
    private static final int IMAGE_THUMBNAIL_SIZE = 250;
    private static final String LOG_TAG = SpecialSharingActivity.class.getSimpleName();
    /**
     * Keys are prefixed with the class's simple name so they do not clash with extras meant for
     * other activities.
     */
    public static final String INTENT_KEY_EMAG_ID = SpecialSharingActivity.class.getSimpleName() + "_intent_key_emag_id";
    public static final String INTENT_KEY_PAGE_INDEX = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_index";
    public static final String INTENT_KEY_CONTENT_TYPE = SpecialSharingActivity.class.getSimpleName() + "_intent_key_content_type";
    public static final String INTENT_KEY_IMAGE_PATH = SpecialSharingActivity.class.getSimpleName() + "_intent_key_image";
    public static final String INTENT_KEY_PAGE_NUMBER = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_number";
    public static final String INTENT_KEY_SMALL_PAGE_IMAGE_PATH = SpecialSharingActivity.class.getSimpleName() + "_intent_key_page_image_path";
    private long mEmagId;
    private int mPageIndex;
    private String mContentType;
    private String mImagePath;
    /**
     * Written by the compression thread and read only after createShareIntent has joined it; join
     * makes the write visible to the UI thread.
     */
    private Uri mImageUri;
    /**
     * Started once in onCreate, and joined by createShareIntent every time a share intent is
     * built.
     */
    private Thread mBitmapCompressThread;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialinterests);
        
        // The special-interest frame is made visible only when this preference key exists and the
        // database returns at least one item; otherwise it keeps whatever visibility the layout
        // gives it.
        if (SelriNoApplication.getPreferences().contains(
                "special_interests_timestamp")) {
            ArrayList<SpecialInterests> specials = SelriNoApplication.getDatabaseAdapter().getAllSpecialInterests(); 
            if (specials != null && specials.size() > 0) {
                findViewById(R.id.special_frame).setVisibility(View.VISIBLE);
                ListView list = (ListView) findViewById(R.id.activity_specialinterests_list);
                list.setAdapter(new ListAdapter(specials));
                
                View view = findViewById(R.id.special_interests_layout);
                // Returning true consumes every touch on this layout, so those touches never reach
                // onTouchEvent, which would otherwise finish the activity.
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // consume all touches on the special interests layout
                        return true;
                    }
                });
            }
        }

        applyBrandingSettings();
        // Must run before compressBitmap, because the thread reads mImagePath and mContentType;
        // without extras both stay null and the app icon is shared.
        initIntentExtras(getIntent().getExtras());
        compressBitmap(mImagePath);
    }
    
    private void applyBrandingSettings() {
        boolean disableAll = SelriNoApplication.getBooleanValue(
                "disable_sharing_all");
        boolean disableEmail = SelriNoApplication.getBooleanValue(
                "disable_sharing_email");
        boolean disableFacebook = SelriNoApplication.getBooleanValue(
                "disable_sharing_facebook");
        
        // The whole sharing area disappears when the master flag is set or when all three
        // individual buttons are disabled; otherwise only the disabled buttons are hidden.
        if (SelriNoApplication.getBooleanValue("disable_sharing") || 
                (disableAll && disableEmail && disableFacebook)) {
            findViewById(R.id.sharing_frame).setVisibility(View.GONE);
            findViewById(R.id.sharing_subtitle).setVisibility(View.GONE);
        }
        
        if (disableAll) {
            findViewById(R.id.share_button_all).setVisibility(View.GONE);
        }
        if (disableEmail) {
            findViewById(R.id.share_button_mail).setVisibility(View.GONE);
        }
        if (disableFacebook) {
            findViewById(R.id.share_button_facebook).setVisibility(View.GONE);
        }
        
        ((TextView) findViewById(R.id.special_interests_subtitle)).setText(
                getString(R.string.special_interests_subtitel, getString(R.string.app_name)));
    }
    
    /**
     * When extras is null the fields keep their defaults: 0 for the ids and null for the strings.
     */
    private void initIntentExtras(Bundle extras) {
        if (extras != null) {
            mEmagId = getIntent().getExtras().getLong(INTENT_KEY_EMAG_ID, 0);
            mPageIndex = getIntent().getExtras().getInt(INTENT_KEY_PAGE_INDEX, 0);
            mContentType = getIntent().getExtras().getString(INTENT_KEY_CONTENT_TYPE);
            mImagePath = getIntent().getExtras().getString(INTENT_KEY_IMAGE_PATH);
        }
    }
    
    private void compressBitmap(final String imagePath) {
        mBitmapCompressThread = new Thread(new Runnable() {
            
            public void run() {
                compress();
            }
            
            private void compress() {
                Bitmap b;
                // A null path falls back to the bundled app icon, so something can still be
                // attached to the share.
                if (imagePath != null) {
                    b = BitmapLoader.getDecryptedBitmapDoubleTry(imagePath);
                } else {
                    b = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                }
                // Scaling applies only to content of type contenttype_image, and only while
                // full-size sharing is not enabled; other content is written at its decoded size.
                if (b != null && mContentType != null && 
                        mContentType.equals("contenttype_image") &&
                        !SelriNoApplication.getBooleanValue("enable_sharing_full_sized_image")) {
                    b = scaleDownBitmap(b);
                }
                
                if (FileHelper.exists("sharing/") != -1) {
                    new File(FileHelper.getFullPath("sharing/")).mkdir();
                }
                String path = FileHelper.getFullPath("sharing/" + 
                        getString(R.string.app_name) + ".jpg");
                // The bitmap is written to a fixed file name built from the app name, so each
                // share overwrites the previous one.
                if (b != null) {
                    try {
                        b.compress(Bitmap.CompressFormat.PNG, 100, 
                                new FileOutputStream(path));
                    } catch (FileNotFoundException e) {
                        // Clearing path leaves mImageUri unset, so createShareIntent adds no
                        // stream when writing failed.
                        path = null;
                        Log.e(LOG_TAG, "Error at compressing image to share: " +
                                e.getMessage(), e);
                    }
                }
                if (path != null) {
                    mImageUri = Uri.parse("file://" + path);
                }
            }
            
        });
        mBitmapCompressThread.start();
    }
    
    /**
     * Scales so that the longer side is at most IMAGE_THUMBNAIL_SIZE while keeping the aspect
     * ratio. For example, 1000x500 gives max 1000 and ratio 0.25, which yields 250x125. A 200x100
     * image keeps ratio 1 and its size. The int casts truncate the scaled sizes.
     */
    private Bitmap scaleDownBitmap(Bitmap b) {
        int height = b.getHeight();
        int width = b.getWidth();
        int max = height > width ? height : width; 
        float ratio = 1;
        if (max > IMAGE_THUMBNAIL_SIZE) {
            ratio = (float) IMAGE_THUMBNAIL_SIZE / (float) max;
        }
        return Bitmap.createScaledBitmap(b, (int) (width * ratio), (int) (height * ratio), false);
    }

    /**
     * Binds each special interest to a row with its name and an icon decrypted from
     * special/<id>.png. A missing icon shows a default image and queues a high-priority download,
     * so the real icon appears the next time the row is bound after the file exists.
     */
    private class ListAdapter extends BaseAdapter {

        private final ArrayList<SpecialInterests> mItems;
        private final Bitmap mDefaultIcon;
        /**
         * These three fields are scratch state that each getView call overwrites; they hold
         * nothing between calls.
         */
        private Bitmap mCurrentIcon;
        private SpecialInterests mCurrentItem;
        private ViewHolder mHolder;
        
        public ListAdapter(ArrayList<SpecialInterests> list) {
            mItems = list;
            mDefaultIcon = BitmapFactory.decodeResource(SpecialSharingActivity.this.getResources(),
                    R.drawable.poi_default_image);
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return mItems.get(position).mId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored as the view's tag, which avoids a
            // findViewById lookup on every bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) SpecialSharingActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater
                        .inflate(R.layout.activity_specialinterests_list_item, null);
                mHolder = new ViewHolder();
                mHolder.mIcon = (ImageView) convertView
                        .findViewById(R.id.activity_specialinterests_list_item_icon);
                mHolder.mName = (TextView) convertView
                        .findViewById(R.id.activity_specialinterests_list_item_name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mCurrentItem = mItems.get(position);
            mCurrentIcon = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath(
                            "special/" + mCurrentItem.mId + ".png"));
            if (mCurrentIcon != null) {
                mHolder.mIcon.setImageBitmap(mCurrentIcon);
            } else {
                mHolder.mIcon.setImageBitmap(mDefaultIcon);
                DownloadManager downloadManager = DownloadManager.getInstance();
                // Checking the queue first stops a row that is redrawn before its download ends
                // from queueing the same icon again.
                if (!downloadManager.isHighPrioDownloadInQueue(mCurrentItem.mId)) {
                    downloadManager.addHighPrioDownload(new DownloadEditionCoverTask(
                            mCurrentItem.mIconUri, String.valueOf(mCurrentItem.mId),
                            "special/"));
                }
            }
            mHolder.mName.setText(mCurrentItem.mName);
            // A new listener is attached on every bind, so a recycled row always acts on the item
            // it currently shows.
            convertView.setOnClickListener(new OnItemClickListener(mCurrentItem));
            return convertView;
        }
        
        private class ViewHolder {
            ImageView mIcon;
            TextView mName;
        }
        
        private class OnItemClickListener implements View.OnClickListener {
            
            private final SpecialInterests mItem;
            
            public OnItemClickListener(SpecialInterests item) {
                mItem = item;
            }

            public void onClick(View v) {
                // Only the lowest bit of mAction matters. For example, 2 has bit 0 clear and opens
                // the URI in the in-app WebViewActivity, while 3 has it set and hands the URI to
                // an external viewer. The activity finishes in both cases.
                if ((mItem.mAction & 1) == 0) {
                    Intent i = new Intent(SpecialSharingActivity.this,
                            WebViewActivity.class);
                    i.putExtra("extra_webview_url",
                            mItem.mUri);
                    i.putExtra("extra_opened_from_special_sharing", true);
                    startActivity(i);
                } else if ((mItem.mAction & 1) == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(mItem.mUri)));
                }
                finish();
            }
            
        }
    }
    
    private Intent createShareIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, Sharing.getInstance().getEmailSubject());
        if(type == "all") {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, Sharing.getInstance().getSharingText(
                    type, mEmagId, mPageIndex, mContentType));
        } else if (type == "email") {
            intent.setType("message/*");
            String emailSharingContent = Sharing.getInstance().getSharingText(
                    type, mEmagId, mPageIndex, mContentType);
            if (emailSharingContent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailSharingContent));
            }
        }
        
        try {
            mBitmapCompressThread.join();
            if(mImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM , mImageUri);
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Error at joining the bitmap compressing thread: ", e);
        }
        
        return intent;
    }
    
    /**
     * Opens a chooser for the generic share, logs the event, then closes this screen.
     */
    public void onClickShareAllButton(View v) {
        startActivity(Intent.createChooser(createShareIntent("all"),
                getString(R.string.share_chooser_text)));
        FlurryHelper.logEvent("share_all", FlurryHelper.collectParams());
        finish();
    }
    
    public void onClickShareMailButton(View v) {
        Intent shareIntent = createShareIntent("email");
        if(shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_chooser_text)));
            FlurryHelper.logEvent("share_email", FlurryHelper.collectParams());
            finish();
        }
    }
    
    /**
     * initFacebook runs before every post. Unlike the other two buttons, this handler does not
     * finish the activity.
     */
    public void onClickShareFacebookButton(View v) {
        initFacebook();
        postOnFacebookWall(mEmagId, mPageIndex, mContentType);
    }
    
    @Override protected void onStart(){
        super.onStart();
        // Logged on every start, so returning to the screen counts again.
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
      }
    
    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // When the base Activity does not consume the touch, the screen closes and the event
        // counts as handled. Touches consumed by views, such as the special-interest layout, never
        // reach this method.
        if (!super.onTouchEvent(event)) {
            finish();
            ret = true;
        }
        return ret;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch(keyCode) {
        
        // The menu key closes the screen, and the event is still passed on to the superclass.
        case KeyEvent.KEYCODE_MENU:
            finish();
            break;
            
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
