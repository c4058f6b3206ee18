/*
 * Gathers the app's shared fixed values in one place: storage file and folder names, preference
 * and intent-extra keys, activity request and result codes, keys for branding settings, numeric
 * ids for sources and resources, server path and URL fragments, MIME types, timeouts and buffer
 * sizes. Nearly all are static final fields set from constant expressions, so Java inlines them
 * into the classes that use them, and changing one needs those classes recompiled. Folder names
 * end in a slash and URL fragments carry their own '?', '&' or '=', so callers build paths and
 * queries by plain concatenation. Several groups reuse the same numbers or strings, so a value
 * only has meaning inside the group it is compared against.
 */
package com.welderel.selrino.android.util;

/**
 * Declared final so no subclass can extend or shadow these values; every member is static, so
 * callers read them through the class name.
 */
public final class Constants {

    /** default file name used for the database that stores data of a certain eMag */
    public static final String EMAG_DB_FILE_NAME = "emag.db";

    /**
     * The three login type strings differ from each other, so an equals check tells the modes
     * apart; "none" is also the value of BUTTON_OVERLAYS_DISPLAY_MODE_NONE, so a bare string
     * cannot show which group it came from.
     */
    public static final String LOGIN_TYPE_NONE = "none";
    public static final String LOGIN_TYPE_TEMP = "temp";
    public static final String LOGIN_TYPE_NORMAL = "normal";

    public static final String TEMP_USERNAME_PASSWORD = "YOUR_TEMP_PASSWORD";

    /**
     * Key name only; the value stored under it is supplied elsewhere.
     */
    public static final String LOGIN_NAME = "loginName";

    /**
     * Two different cache names let the portrait and landscape image sets be kept apart instead of
     * sharing one store.
     */
    public static final String IMAGE_BOARD_CACHED_IMAGES_PORTRAIT = "image_bord_portrait";
    public static final String IMAGE_BOARD_CACHED_IMAGES_LANDSCAPE = "image_bord_landscape";

    /**
     * Wrapping a name with the left and right delimiters gives, for example, "[" + "cover" + "]" =
     * "[cover]".
     */
    public static final String IMAGE_DELIMITER_LEFT = "[";
    public static final String IMAGE_DELIMITER_RIGHT = "]";

    public static final String LOGIN_TYPE = "login_type";

    public static final String PAYMENT_GOOGLE = "google";
    public static final String PAYMENT_PAYPAL = "paypal";

    /**
     * Intent extra keys carry a package-style prefix, the usual Android way to keep them from
     * clashing with extras set by other components.
     */
    public static final String INTENT_DOCUMENT_URI = "com.welderel.android.selrino.DOCUMENT_URI";
    public static final String INTENT_DOCUMENT_ID = "com.welderel.android.selrino.DOCUMENT_ID";

    /**
     * Equal in value to LOGIN_TYPE_NONE; compare it only against other display mode values.
     */
    public static final String BUTTON_OVERLAYS_DISPLAY_MODE_NONE = "none";
    public static final String BUTTON_OVERLAYS_DISPLAY_MODE_SINGLE = "single";

    /**
     * The leading dot makes it a hidden file on Unix-like systems such as Android, so ordinary
     * directory listings skip it.
     */
    public static final String DECRYPTED_FOLDER_FLAG_FILE = ".decrypted";

    public static final String EXCEPTION_HANDLING_URL = "http://trace.example/public/YOUR_TRACE_KEY.php";

    /**
     * Folder names end in "/" so a file name can follow directly, e.g. TEMP_FOLDER + "a.zip" gives
     * "temp/a.zip".
     */
    public static final String SHARING_FOLDER = "sharing/";
    /**
     * Unlike the other folder names this field is not final, so it is read at run time rather than
     * inlined, and any assignment changes the value every reader sees.
     */
    public static String BOOKMARK_FOLDER = "bookmarks/";
    public static final String DOWNLOAD_FOLDER = "downloads/";
    public static final String TEMP_FOLDER = "temp/";
    public static final String PREVIEW_EMAG_UNZIP_FOLDER = "preview/";
    /**
     * Used as a name prefix: "preview_" + "12" + SUFFIX_FILE_ZIP gives "preview_12.zip".
     */
    public static final String PREFIX_PREVIEW_EMAG_DOWNLOAD_ZIP = "preview_";

    /**
     * The three result keys name extras carrying a page number, a resource id and an image path
     * back to the caller.
     */
    public static final String INTENT_RESULT_KEY_PAGE_NUMBER = "com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber";
    public static final String INTENT_RESULT_KEY_RESOURCE_ID = "com.welderel.selrino.android.reader.activity.ImageBoardActivity.resourceId";
    public static final String INTENT_RESULT_KEY_IMAGE_PATH = "com.welderel.android.selrino.imagePath";

    /*
     * Language codes used to initialize eMag help downloads which are all named help_*.emag
     */
    /** German **/
    public static final String HELP_EMAG_FILE_DE = "help_de.emag";
    /** English **/
    public static final String HELP_EMAG_FILE_EN = "help_en.emag";
    /** Portuguese **/
    public static final String HELP_EMAG_FILE_PT = "help_pt.emag";
    /** Spanish **/
    public static final String HELP_EMAG_FILE_ES = "help_es.emag";
    /** French **/
    public static final String HELP_EMAG_FILE_FR = "help_fr.emag";
    /** Russian **/
    public static final String HELP_EMAG_FILE_RU = "help_ru.emag";
    /** Greek **/
    public static final String HELP_EMAG_FILE_EL = "help_el.emag";
    /** Italian **/
    public static final String HELP_EMAG_FILE_IT = "help_it.emag";
    /** Japanese **/
    public static final String HELP_EMAG_FILE_JA = "help_ja.emag";
    /** Polish **/
    public static final String HELP_EMAG_FILE_PL = "help_pl.emag";
    /** ROMANIAN **/
    public static final String HELP_EMAG_FILE_RO = "help_ro.emag";
    /** Swedish **/
    public static final String HELP_EMAG_FILE_SV = "help_sv.emag";
    /** Turkish **/
    public static final String HELP_EMAG_FILE_TR = "help_tr.emag";
    /** Ukrainian **/
    public static final String HELP_EMAG_FILE_UK = "help_uk.emag";
    /** Dutch **/
    public static final String HELP_EMAG_FILE_NL = "help_nl.emag";
    /** Hebrew **/
    public static final String HELP_EMAG_FILE_IW = "help_iw.emag";

    /*
     * Help eMag file ids.
     */
    /** German File Id */
    public static final long HELP_EMAG_DE_ID = 1;
    /** English File Id */
    public static final long HELP_EMAG_EN_ID = 2;
    /** Portuguese File Id */
    public static final long HELP_EMAG_PT_ID = 3;
    /** Spanish File Id */
    public static final long HELP_EMAG_ES_ID = 4;
    /** French File Id */
    public static final long HELP_EMAG_FR_ID = 5;
    /** Russian File Id */
    public static final long HELP_EMAG_RU_ID = 7;
    /** Greek File Id */
    public static final long HELP_EMAG_EL_ID = 6;
    /** Italian File Id */
    public static final long HELP_EMAG_IT_ID = 8;
    /** JAPANESE File Id */
    public static final long HELP_EMAG_JA_ID = 9;
    /** Polish File Id */
    public static final long HELP_EMAG_PL_ID = 10;
    /** Romanian File Id */
    public static final long HELP_EMAG_RO_ID = 11;
    /** Swedish File Id */
    public static final long HELP_EMAG_SV_ID = 12;
    /** Turkish File Id */
    public static final long HELP_EMAG_TR_ID = 13;
    /** Ukrainian File Id */
    public static final long HELP_EMAG_UK_ID = 14;
    /** Dutch File Id */
    public static final long HELP_EMAG_NL_ID = 15;
    /** HEBRAIC File Id */
    public static final long HELP_EMAG_IW_ID = 16;

    /** The number of supported help eMags */
    public static final int NUMBER_OF_SUPPORTED_HELP_EMAGS = 16;

    /**
     * The nine request codes run from 801 to 809 without gaps; all are positive and well below
     * 65536, inside the range Android accepts for request codes, and none equals a result code
     * below.
     */
    public static final int REQUEST_CODE_PICK_CATEGORY = 801;
    public static final int REQUEST_CODE_OPEN_EMAG = 802;
    public static final int REQUEST_CODE_OPEN_BOOKMARKS = 803;
    public static final int REQUEST_CODE_SETTINGS = 804;
    public static final int REQUEST_CODE_ARTICLE_ACTIVITY = 805;
    public static final int REQUEST_CODE_GALLERY_ACTIVITY = 806;
    public static final int REQUEST_CODE_IMAGE_ACTIVITY = 807;
    public static final int REQUEST_CODE_WIDGET_ACTIVITY = 808;
    public static final int REQUEST_CODE_SEARCH_ACTIVITY = 809;

    /**
     * Result codes start at 901, far above Activity.RESULT_CANCELED (0) and RESULT_FIRST_USER (1)
     * and away from RESULT_OK (-1), so they never collide with the platform's own results.
     */
    public static final int RESULT_HELP_EMAG = 901;
    public static final int RESULT_REOPEN = 902;
    public static final int RESULT_OPEN_DETAILS = 903;
    public static final int RESULT_CLOSE_DETAILS = 904;
    public static final int RESULT_NOTIFY_DATA = 905;
    public static final int RESULT_DOWNLOAD_EDITION = 906;
    public static final int RESULT_CLOSE_BOOKMARKS = 907;

    public final static int BOOKMARK_THUMBNAIL_SIZE = 200;
    /**
     * Stored as a byte, which holds at most 127, so 100 fits; it widens to int automatically
     * wherever an int parameter is expected.
     */
    public static final byte COMPRESS_VALUE_MAX_QUALITY = 100;

    /**
     * Sent as a content type value for JSON request or response bodies.
     */
    public static final String HTTP_JSON_HEADER = "application/json";

    public final static String PROPERTIES_FILE = "branding.xml";

    /**
     * A long, so it can be passed straight to APIs that take long durations; read as milliseconds
     * it is 4 seconds.
     */
    public static final long TIMEOUT_SPLASH_SCREEN = 4000;

    /**
     * Source type ids 1 to 4 overlap numerically with RESOURCE_TYPE ids 1 to 4, so an int must be
     * checked against the right group.
     */
    public static final int SOURCE_TYPE_LOCAL = 1;
    public static final int SOURCE_TYPE_REMOTE = 2;
    public static final int SOURCE_TYPE_CLIPPING = 3;
    public static final int SOURCE_TYPE_INLINE = 4;

    public static final String SHARED_MAPS_LIBRARY = "com.google.android.maps";

    /**
     * Callers can test a location with startsWith against these prefixes to tell local files, mail
     * links and content URIs apart.
     */
    public static final String PREFIX_LOCAL_FILE = "file://";
    public static final String PREFIX_MAILTO_URL = "mailto:";
    public static final String PREFIX_CONTENT_LOCALFILE = "content://com.welderel.selrino.android.localfile";

    public static final String DEFAULT_EMAIL_ADDRESS = ".android_default@mail.example";

    /**
     * Query pieces join by concatenation: base + "?currency=" + "EUR" + "&" + "page=" + "2" gives
     * base + "?currency=EUR&page=2".
     */
    public static final String URL_AMPERSAND = "&";
    public static final String URL_PARAMETER_CURRENCY = "?currency=";

    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    /**
     * The "*" subtype is a wildcard that matches any message subtype when intent types are
     * resolved.
     */
    public static final String MIME_TYPE_MESSAGE = "message/*";
    public static final String MIME_TYPE_IMAGE_JPG = "image/jpeg";
    public static final String MIME_TYPE_VIDEO = "video/mp4";
    public static final String MIME_TYPE_AUDIO = "audio/mp3";

    /**
     * Both end in "=", so the value is appended right after, e.g. "page=" + 3 gives "page=3".
     */
    public static final String URL_PAGE = "page=";
    public static final String URL_AUTHORIZE_TOKEN = "auth_token=";

    /**
     * Treated as milliseconds, as Thread.sleep and URLConnection timeouts expect, these are 1 and
     * 10 seconds.
     */
    public static final int TIMEOUT_THREAD_SLEEP = 1000;
    public static final int TIMEOUT_URL_CONNECTION = 10000;

    /**
     * Java matches charset names without regard to case, so "utf-8" resolves the same as "UTF-8".
     */
    public static final String ENCODING_UTF8 = "utf-8";

    /**
     * Branding keys are compared by exact string; each value differs from its peers, so no two
     * settings share a key.
     */
    public static final String BRANDING_MAP_API_KEY = "map_api_key";
    public static final String BRANDING_PROFILE_TOKEN = "profile_token";
    public static final String BRANDING_PROFILE_ID = "profile_id";
    public static final String BRANDING_SERVER_ADDRESS = "server_address";
    public static final String BRANDING_SERVER_PROFILES_PATH = "server_profiles_path";
    public static final String BRANDING_SERVER_VOUCHER_PATH = "server_voucher_path";
    public static final String BRANDING_FLURRY_API_KEY = "flurry_api_key";
    public static final String BRANDING_GCM_SENDER_ID = "gcm_sender_id";
    public static final String BRANDING_LOGIN_URL = "custom_login_url";
    public static final String BRANDING_LOGOUT_URL = "custom_logout_url";

    public static final String BRANDING_SERVER_EDITIONS_JSON = "server_editions_json";

    /*
     * Branding key for the duration the hotzones are shown after being activated by the hotzone-button.
     */
    public static final String BRANDING_HOTZONE_SHOW_DURATION = "hotzone_show_duration";

    /*
     * shop behaviour
     */
    public static final String BRANDING_DISABLE_SHARING = "disable_sharing";
    public static final String BRANDING_DISABLE_SHARING_FACEBOOK = "disable_sharing_facebook";
    public static final String BRANDING_DISABLE_SHARING_EMAIL = "disable_sharing_email";
    public static final String BRANDING_DISABLE_SHARING_ALL = "disable_sharing_all";
    public static final String BRANDING_DISABLE_IN_APP_PURCHASE = "disable_in_app_purchases";
    public static final String BRANDING_HIDE_SUBSCRIPTIONS = "hide_subscriptions";
    public static final String BRANDING_HIDE_EDIT_BUTTON = "hide_edit_button";
    public static final String BRANDING_HIDE_HOTZONES_BUTTON = "hide_hotzones_button";
    public static final String BRANDING_DISABLE_PAYPAL = "disable_paypal";
    public static final String BRANDING_DISABLE_VOUCHER = "disable_voucher";
    /**
     * The string is singular while the constant's name is plural; lookups use the string, so
     * editing it changes which setting is read.
     */
    public static final String BRANDING_ENABLE_SHARING_FULL_SIZED_IMAGES = "enable_sharing_full_sized_image";
    public static final String BRANDING_TEXT_SEARCH_LABEL = "text_search_label";
    /**
     * The key's spelling differs from the constant's name; lookups match the exact characters, so
     * changing it changes which setting is read.
     */
    public static final String BRANDING_DISABLE_SEARCH_HIGHLIGHTING = "disable_search_hightlighting";
    public static final String BRANDING_DISABLE_SEARCH = "disable_search";
    public static final String BRANDING_DISABLE_SETTINGS = "disable_settings";
    public static final String BRANDING_DISABLE_BOOKMARKS = "disable_bookmarks";
    public static final String BRANDING_DISABLE_INTERNAL_BROWSER = "disable_internal_browser";
    public static final String BRANDING_DISABLE_READER_TEXT_MODE = "disable_reader_text_mode";
    public static final String BRANDING_DISABLE_SHOP_FILTER = "disable_shop_filter";
    public static final String BRANDING_HIDE_SHOP_HELP_BUTTON = "hide_shop_help_button";
    public static final String BRANDING_HIDE_READER_HELP_BUTTON = "hide_reader_help_button";
    public static final String BRANDING_ENABLE_SELECTABLE_TEXT_MODE = "enable_selectable_text_mode";
    public static final String BRANDING_HIDE_IMAGE_GALLERY = "hide_image_gallery";
    public static final String BRANDING_HIDE_TAB_BAR_TITLES = "hide_tab_bar_titles";
    public static final String BRANDING_ENABLE_SWIPEABLE_IMAGE_GALLERY = "enable_swipeable_image_gallery";
    public static final String BRANDING_USER_REGISTRATION_REQUIRED = "user_registration_required";
    public static final String BRANDING_SERVER_VERSION = "server_version";

    /*
     * shop design.
     */
    public static final String BRANDING_SHOW_REGISTRATION_FORM = "show_registration_form";
    public static final String BRANDING_SHOW_LOGIN_FORM = "show_login_form";
    public static final String BRANDING_COLOR_SHOP_HEADER_BACKGROUND = "color_shop_header_background";
    public static final String BRANDING_COLOR_SHOP_HEADER_TEXT = "color_shop_header_text";
    public static final String BRANDING_COLOR_SHOP_BACKGROUND = "color_shop_background";
    public static final String BRANDING_COLOR_SHOP_EDITION_TITLE = "color_shop_edition_title";
    public static final String BRANDING_COLOR_SHOP_EDITION_DATE = "color_shop_edition_date";
    public static final String BRANDING_COLOR_SHOP_EDITION_PROGRESS = "color_shop_edition_progress";
    /**
     * The orientation setting is expected to hold one of the two values on the next lines.
     */
    public static final String BRANDING_APP_ORIENTATION = "app_orientation";
    public static final String BRANDING_APP_ORIENTATION_VALUE_PORTRAIT = "portrait";
    public static final String BRANDING_APP_ORIENTATION_VALUE_LANDSCAPE = "landscape";
    public static final String BRANDING_SHOP_LOGO_URL = "shop_logo_url";

    /*
     * eMag design.
     */
    public static final String BRANDING_COLOR_READER_BACKGROUND = "color_reader_background";
    public static final String BRANDING_COLOR_HOTZONE_HIGHLIGHTING = "color_hotzone_highlighting";

    /*
     * facebook
     */
    public static final String BRANDING_FACEBOOK_APP_ID = "facebook_app_id";

    /*
     * edition details page
     */
    public static final String BRANDING_SHOW_EDITION_DETAILS_PRICE_LABEL = "show_edition_details_price_label";
    public static final String BRANDING_SHOW_EDITION_DETAILS_BENEFITS = "show_edition_details_benefits";

    public static final String REDIRECT = "redirect";

    /**
     * WebView.setInitialScale takes a percentage, so 100 here means unscaled.
     */
    public static final int WEBVIEW_INITIAL_SCALE = 100;
    /**
     * The value is about 3π/2 radians, that is 270 degrees.
     */
    public static final double CONTEXT_MENU_FIRST_ICON_ANGLE = 4.71238;

    /**
     * Named by the HTTP status number itself, so comparisons read directly against a response
     * code.
     */
    public static final int STATUS_CODE_421 = 421;
    public static final int STATUS_CODE_406 = 406;
    public static final int STATUS_CODE_404 = 404;
    public static final int STATUS_CODE_401 = 401;
    public static final int STATUS_CODE_403 = 403;

    public static final int GALLERY_ANIMATE_TO_TIME = 500;

    /**
     * all => -1, means we want to find all the bookmarks
     */
    public static final long GET_BOOKMARKS_ALL = -1;

    public static final String SERVER_PATH_IAB_EDITION = "editions";
    public static final String SERVER_PATH_GOOGLE = "google/";
    public static final String SERVER_PATH_AMAZON = "amazon/";
    public static final String SERVER_PATH_IAB_RESTORATIONS = "restorations";
    public static final String SERVER_PATH_PUSH_TOKENS = "/push_tokens";
    /**
     * Ends in "?" so parameters follow at once: "subscriptions.json?" + "page=2" gives
     * "subscriptions.json?page=2".
     */
    public static final String SERVER_PATH_SUBSCRIPTIONS = "subscriptions.json?";
    public static final String SERVER_PATH_IAB_SUBSCRIPTIONS = "subscriptions";
    public static final String SERVER_PATH_GATEWAYS = "gateways/";

    /**
     * A format pattern: String.format(ORIGINAL_LOGIN_URL, "abc") gives "mobile/abc/auth/login"; it
     * needs exactly one string argument.
     */
    public static final String ORIGINAL_LOGIN_URL = "mobile/%s/auth/login";
    public static final String ORIGINAL_LOGOUT_URL = "mobile/%s/auth/logout.json";
    public static final float LOCATION_MAX_ACCURACY = 50F;

    /* Resource types */
    public static final int RESOURCE_TYPE_JPEG = 1;
    /**
     * Resource type ids run from 1 to 18 with each number used once, so a switch over them can
     * have one case per type.
     */
    public static final int RESOURCE_TYPE_HTML = 2;
    public static final int RESOURCE_TYPE_TEXT = 3;
    public static final int RESOURCE_TYPE_VIDEO = 4;
    public static final int RESOURCE_TYPE_WIDGET = 5;
    public static final int RESOURCE_TYPE_PAGE = 6;
    public static final int RESOURCE_TYPE_URL = 7;
    public static final int RESOURCE_TYPE_AUDIO = 8;
    public static final int RESOURCE_TYPE_360 = 9;
    public static final int RESOURCE_TYPE_SHOP = 10;
    public static final int RESOURCE_TYPE_GAME = 11;
    public static final int RESOURCE_TYPE_EMAIL = 12;
    public static final int RESOURCE_TYPE_MAPS = 13;
    public static final int RESOURCE_TYPE_GALLERY = 14;
    public static final int RESOURCE_TYPE_POI = 15;
    public static final int RESOURCE_TYPE_FACEBOOK = 16;
    public static final int RESOURCE_TYPE_TWITTER = 17;
    public static final int RESOURCE_TYPE_YOUTUBE = 18;

    public static final String CONTENT_FOLDER = "content/";
    public static final String CATEGORY_FOLDER = "categories/";
    public static final String GENEREATED_FOLDER = "generated/";
    public static final String SPECIAL_INTERESTS_FOLDER = "special/";

    public static final String POI_FOLDER = "content/poi/";
    public static final String POI_DATABASE = "content/poi//poi.sqlite3";
    public static final String POI_ZIP_FILENAME = "poi.zip";
    public static final String POI_DETAIL_ID = "POI_DETAIL_ID";

    /**
     * Suffixes include the dot, so a base name plus suffix needs no separator, e.g. "page1" +
     * ".jpg".
     */
    public static final String SUFFIX_FILE_ZIP = ".zip";
    public static final String SUFFIX_FILE_JPG = ".jpg";
    public static final String SUFFIX_FILE_PNG = ".png";
    public static final String SUFFIX_AUTH_URL = "mobile/auth";
    /**
     * Ends in "?" so query parameters can follow directly after a resource name.
     */
    public static final String SUFFIX_DOT_JSON = ".json?";

    /**
     * Copying 10,240 bytes through a buffer of this size takes ten full reads.
     */
    public static final int BYTE_BUFFER_SIZE = 1024;
    /**
     * Multiplying an int seconds value by this int stays int and overflows above about 2,147,483
     * seconds; widening to long first keeps the product exact.
     */
    public static final int UNIX_TIME_TO_MILLIS_MULTIPLIER = 1000;

    /**
     * Always a single line feed, whatever System.lineSeparator returns on the device.
     */
    public static final String NEW_LINE = "\n";
}
