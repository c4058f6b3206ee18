/*
 * Describes one magazine issue: constants give the emag table and its column names, and public
 * fields carry one row's values. Some columns have no matching field, and the field names do not
 * always follow the column names, so code that reads or writes rows must map each column by hand.
 * The only logic is isPublished, which combines two flags.
 */
package com.welderel.selrino.android.database.entity.internal;

public class Emag {
    public static final String TABLE = "emag";

    public static final String INTERNAL_ID = "id";
    public static final String ORIGINAL_ID = "original_id";
    public static final String TITLE_NAME = "title_name";
    public static final String ISSUE_NAME = "issue_name";
    /**
     * TOKEN and EMAG_TOKEN are both "token", so either constant names the same column.
     */
    public static final String TOKEN = "token";
    public static final String URI = "uri";
    public static final String CONTENT_HTML = "content_html";
    public static final String ADVERT_TEMPLATE = "advert_template";
    public static final String AUTHORIZE_URL = "authorize_url";
    public static final String COVER_URL = "cover_url";
    public static final String PREVIEW_URI = "preview_uri";
    public static final String CATEGORY_ID = "category_id";
    public static final String FILE_SIZE = "file_size";
    public static final String VERSION = "version";
    public static final String PURCHASE_URL = "purchase_url";
    public static final String PRICE_VALUE = "price_value";
    public static final String PRICE_CURRENCY = "price_currency";
    public static final String EMAG_ROOT = "emag_root";
    public static final String LAST_OPENED_PAGE_NUMBER = "last_opened_page_number";
    public static final String RELEASE_DATE = "release_date";
    public static final String ARCHIVED = "archived";
    public static final String PURCHASED = "purchased";
    public static final String PREVIEW_HTML = "preview_html";
    public static final String IS_FROM_PROFILE_URL = "is_from_profile_url";
    public static final String IS_FROM_ARCHIVE_URL = "is_from_archive_url";
    public static final String IS_ADVERT_ENABLED = "is_advert_enabled";
    public static final String PUBLISHER_NAME = "publisher_name";
    /**
     * Has the same value as TOKEN, so both refer to a single column.
     */
    public static final String EMAG_TOKEN = "token";
    public static final String GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String AMAZON_PRODUCT_ID = "amazon_product_id";

    public long id;
    public long original_id;
    public String titleName;
    public String emagToken;
    public String coverUrl;
    public String previewUri;
    public int category_id;
    public String version;
    public long fileSize;
    public String purchase_url;
    public int price_value;
    public String price_currency;
    public int lastOpenedPageNumber;
    public String releaseDate;
    /**
     * The flags below all start false, so isPublished returns false until one of the two source
     * flags is set.
     */
    public boolean archived;
    public String purchased;
    public String contentHtml;
    public boolean isFromProfileUrl;
    public boolean isFromArchiveUrl;
    public boolean isAdvertEnabled;
    public String advert_template;
    public String googleProductId;
    public String amazonProductId;
    public String authorizeUrl;

    public boolean isPublished() {
        // Returns true when either flag is set; for example, an issue with only isFromArchiveUrl
        // set counts as published.
        return isFromProfileUrl || isFromArchiveUrl;
    }
}
