/*
 * Defines JSON key names for edition objects and the public fields a parsed edition is stored in.
 * An edition counts as published when it came from the profile or the archive source. Two flags
 * record this, and this class never sets them itself.
 */
package com.welderel.selrino.android.jsonentity;

/**
 * JSON entity, corresponding to an edition object in PM app.
 */
public class Edition {

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PREVIEW_URL = "preview_url";
    public static final String KEY_COVER_URL = "cover_url";
    public static final String KEY_PUBLISHED_AT = "published_at";
    public static final String KEY_FILE_SIZE = "filesize";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_ARCHIVE = "archive";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_PRICE = "price";

    public static final String KEY_CURRENCY = "currency";

    public static final String KEY_PURCHASE_URL = "purchase_url";
    public static final String KEY_AUTHORIZE_URL = "authorize_url";

    public static final String KEY_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String KEY_AMAZON_PRODUCT_ID = "amazon_sku";

    public static final String KEY_EDITIONS_ARRAY = "editions";
    public static final String KEY_EDITION = "edition";

    public long mId;
    public long mPublishedAt;
    public String mTitle;
    public String mPreviewUrl;
    public String mCoverUrl;
    public long mFileSize;
    public String mCategoryId;
    public String mToken;
    /**
     * Separate from mIsFromArchiveUrl and has no effect on isPublished.
     */
    public boolean mArchive;
    public boolean mIsFromProfileUrl;
    public boolean mIsFromArchiveUrl;
    public String mPreview;
    public String mGoogleProductId;
    public String mAppleProductId;
    public String mAmazonProductId;
    public int mPrice;
    public String mCurrency;
    public String mPurchaseUrl;
    public String mAuthorizeUrl;

    public boolean isPublished() {
        // True if either source flag is set; with both false the edition is unpublished whatever
        // mPublishedAt holds.
        return (mIsFromProfileUrl || mIsFromArchiveUrl);
    }
}
