/*
 * Produces the text the app shares through a channel such as email, "all" or Facebook, with %NAME%
 * tokens filled in. The static block builds default placeholders, per-channel templates for the
 * app and for issues, and content-type labels from string resources. init then reads an optional
 * JSON file and layers its Android section over its default section over those defaults, or uses
 * the defaults outright when no file is found. getSharingText updates the shared placeholder map
 * for the current page, issue and content type, asks findBestTemplate for the most specific
 * template, and replaces the tokens.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sharing {
	/* --- LOGGER --- */
	private static final String LOG_TAG = Sharing.class.getSimpleName();

	/* -- KEY LIST --- */
	public static final String KEY_SHARING_TEMPLATES = "sharing_templates";
	/**
	 * Keys read from the JSON file: sharing_templates holds a default section and an optional
	 * android section, and each section may hold placeholder and templates maps.
	 */
	private static final String KEY_DEFAULT = "default";
	private static final String KEY_ANDROID = "android";
	private static final String KEY_PLACEHOLDER = "placeholder";		
	private static final String KEY_TEMPLATES = "templates";
	/**
	 * app and all_issues are top-level template sections, while page and content name sections
	 * nested inside an issue template.
	 */
	private static final String KEY_APP = "app";
	private static final String KEY_ALL_ISSUES = "all_issues";
	private static final String KEY_PAGE = "page";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_CONTENT_TYPE = "contenttype";
	public static final String KEY_APPURL_AMAZONSTORE_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
	public static final String KEY_APPURL_PLAYSTORE_PREFIX = "https://play.google.com/store/apps/details?id=";
	public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_URL = "url";

	/* --- PLACEHOLDER KEYS --- */
	private static final String KEY_PLACEHOLDER_PAGENUMBER = "page_number";
	/**
	 * Each placeholder key is matched in template text upper-cased between percent signs, so
	 * issuename is found as %ISSUENAME%.
	 */
	private static final String KEY_PLACEHOLDER_ISSUENAME = "issuename";
	private static final String KEY_PLACEHOLDER_APPURL = "appurl";
	private static final String KEY_PLACEHOLDER_APPNAME = "appname";
	private static final String KEY_PLACEHOLDER_EMAIL_SUBJECT = "email_subject";
	private static final String KEY_PLACEHOLDER_MARKETNAME = "marketname";
	
	/* --- CHANNELS --- */
	public static final String TYPE_CHANNEL_EMAIL = "email";
	public static final String TYPE_CHANNEL_ALL = "all";
	public static final String TYPE_CHANNEL_FACEBOOK = "facebook";
	
	/* --- CONTENT TYPES --- */
	public static final String TYPE_CONTENT_IMAGE = "contenttype_image";
	public static final String TYPE_CONTENT_TEXT = "contenttype_text";
	public static final String TYPE_CONTENT_VIDEO = "contenttype_video";
	public static final String TYPE_CONTENT_WIDGET = "contenttype_widget";
	public static final String TYPE_CONTENT_AUDIO = "contenttype_audio";
	public static final String TYPE_CONTENT_LINK = "contenttype_link";
		
	/**
	 * Defaults filled once by the static block. When no JSON is found, the instance fields point
	 * at these same maps, so edits made by getSharingText land in them.
	 */
	private static final LinkedHashMap<String, String> mCompileTimePlaceholder = new LinkedHashMap<String, String>();
	private static final LinkedHashMap<String, Object> mCompileTimeTemplates = new LinkedHashMap<String, Object>();
	private static final LinkedHashMap<String, String> mCompileTimeContentTypes = new LinkedHashMap<String, String>();
	
	private static Sharing mInstance = null;	
	
	/**
	 * Current template tree: a section name (app, all_issues, or an issue id as text) mapped to
	 * channel texts or nested maps.
	 */
	private LinkedHashMap<String, Object> mTemplates = null;
	/**
	 * Placeholder name mapped to its replacement value; getSharingText edits this map on every
	 * call.
	 */
	private LinkedHashMap<String, String> mPlaceholder = null;	
	/**
	 * Content-type constant mapped to the label that fills the contenttype placeholder.
	 */
	private LinkedHashMap<String, String> mContentTypes = null;
	
	private Sharing() {
		init();
	}
	
	/**
	 * Every call after the first runs init again, so each call re-reads the JSON file and rebuilds
	 * the maps.
	 */
	public static Sharing getInstance() {
		if ( mInstance == null ) {
			mInstance = new Sharing();			
		} else {
			mInstance.init();
		}
		return mInstance;
	}
	
	/**
	 * Only mTemplates and mPlaceholder are cleared first; mContentTypes keeps its earlier value
	 * until setUp or the fallback branch assigns it.
	 */
	private void init() {
		JSONObject jSharingTemplate = null;
		mTemplates = null;
		mPlaceholder = null;
		
		try {
			String sharingJsonPath = FileHelper.getFullPath("sharing/sharing_templates.json?");
			
			// Only a result of 1 counts as present. Any other result leaves jSharingTemplate null,
			// which leads to the compile-time defaults.
			if ( FileHelper.exists(sharingJsonPath) == 1) {
				jSharingTemplate = new JSONObject(FileHelper.readFileContent(sharingJsonPath));
			}				
		} catch (JSONException e) {
			Log.w(LOG_TAG, "::Sharing:: " + e.getMessage(), e);
		}
		
        // A JSON syntax error also arrives here as a null object, so the defaults are used. A
        // failure inside setUp is only logged and does not switch to the defaults.
        if ( jSharingTemplate != null ) {
        	try {			
				setUp(jSharingTemplate);
			} catch (JsonParseException e) {
				Log.e(LOG_TAG, "::Sharing:: " + e.getMessage(), e);
			} catch (JsonMappingException e) {
				Log.e(LOG_TAG, "::Sharing:: " + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "::Sharing:: " + e.getMessage(), e);
			}
        } else {
        	mTemplates = mCompileTimeTemplates;
        	mPlaceholder = mCompileTimePlaceholder;
        	mContentTypes = mCompileTimeContentTypes;
        }
	}
	
	/**
	 * Requires a sharing_templates object with a default section; without one the casts yield null
	 * and the following containsKey calls throw. Jackson turns every JSON object into a
	 * LinkedHashMap and every string into a String, which the casts here rely on.
	 */
	@SuppressWarnings({ "unchecked" })
	private void setUp(final JSONObject jObject) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();        
        
        // The object is serialised back to text so that Jackson, not org.json, builds the nested
        // maps.
        LinkedHashMap<String, Object> sharingTemplatesWrapper = mapper.readValue(jObject.toString(), LinkedHashMap.class);
        LinkedHashMap<String, Object> tmpSharingTemplates = (LinkedHashMap<String, Object>) sharingTemplatesWrapper.get(KEY_SHARING_TEMPLATES);
        LinkedHashMap<String, Object> defaultTemplates = (LinkedHashMap<String, Object>)tmpSharingTemplates.get(KEY_DEFAULT);
        LinkedHashMap<String, Object> androidTemplates = null;
        
        // Android placeholders are taken first so that they win over the default ones below.
        if ( tmpSharingTemplates.containsKey(KEY_ANDROID) ) {
        	LinkedHashMap<String, Object> androidSharingTemplates = 
        			(LinkedHashMap<String, Object>)tmpSharingTemplates.get(KEY_ANDROID);
        	
        	if ( androidSharingTemplates.containsKey(KEY_PLACEHOLDER) ) {
        		mPlaceholder = (LinkedHashMap<String, String>)androidSharingTemplates.get(KEY_PLACEHOLDER);
        	}
        	
        	if ( androidSharingTemplates.containsKey(KEY_TEMPLATES) ) {
        		androidTemplates = (LinkedHashMap<String, Object>)androidSharingTemplates.get(KEY_TEMPLATES);
        	}
        }
        
        // With Android placeholders present, default placeholders only fill keys the Android map
        // lacks; otherwise the default map itself becomes mPlaceholder.
        if ( defaultTemplates.containsKey(KEY_PLACEHOLDER) ) {
        	if ( mPlaceholder == null && defaultTemplates.containsKey(KEY_PLACEHOLDER) ) {
        		mPlaceholder = (LinkedHashMap<String, String>)defaultTemplates.get(KEY_PLACEHOLDER);
        	} else {
	        	LinkedHashMap<String, String> defaultSharingPlaceholder =
	        			(LinkedHashMap<String, String>)defaultTemplates.get(KEY_PLACEHOLDER);			
				
				for ( Map.Entry<String, String> plac : defaultSharingPlaceholder.entrySet() ) {
					if ( !mPlaceholder.containsKey(plac.getKey())) {
						mPlaceholder.put(plac.getKey(), plac.getValue());
					}
				}
        	}
			
			// defaultTemplates is narrowed to its templates map only when the default section has
			// placeholders. Without placeholders, the whole default section is treated as the
			// templates.
			defaultTemplates = (LinkedHashMap<String, Object>)defaultTemplates.get(KEY_TEMPLATES);			
		}
        
		// Each template text is taken from android first, then default, then compile-time. The
		// merges write into the JSON maps and take compile-time entries only where both lack a
		// key.
		if ( androidTemplates == null ) {
			mTemplates = mergeTemplates(defaultTemplates, mCompileTimeTemplates);
		} else {
			mTemplates = mergeTemplates(androidTemplates, defaultTemplates,  
					mCompileTimeTemplates);
		}
        
        // When the JSON supplied placeholders, compile-time values such as appurl and
        // email_subject fill only the keys it lacks.
        if ( mPlaceholder != null ) {
        	//First fill up missing keys with default values
        	for ( Map.Entry<String, String> plac : mCompileTimePlaceholder.entrySet() ) {
        		if ( !mPlaceholder.containsKey(plac.getKey())) {
        			mPlaceholder.put(plac.getKey(), plac.getValue());
        		}
        	}
        	
        	//Move content type placeholders into their own map
        	mContentTypes = new LinkedHashMap<String, String>();
        	
        	// For each known content type, a JSON placeholder of the same name, such as
        	// contenttype_image, becomes that type's label and is removed from the placeholders,
        	// so it is never substituted as a token. Otherwise the compile-time label is kept,
        	// which gives one entry per compile-time content type in this branch.
        	for ( Map.Entry<String, String> contentTypeKey : mCompileTimeContentTypes.entrySet() ) {
        		if ( mPlaceholder.containsKey(contentTypeKey.getKey())) {        		
        			mContentTypes.put(contentTypeKey.getKey(), mPlaceholder.get(contentTypeKey.getKey()));
        			mPlaceholder.remove(contentTypeKey.getKey());
        		} else {
        			mContentTypes.put(contentTypeKey.getKey(), contentTypeKey.getValue());
        		}
        	}
        } else {
        	// When the JSON has no placeholders, the compile-time maps are used directly, while
        	// mTemplates still holds the merged JSON templates.
        	mPlaceholder = mCompileTimePlaceholder;
        	mContentTypes = mCompileTimeContentTypes;
        }
	}
	
	/**
	 * Merges fallbackTemplates into priorityTemplates in place and returns that same map. A
	 * fallback text is added only if its key is missing; a nested map is merged recursively into
	 * the priority entry of the same key, which is created empty when absent. For example,
	 * priority {email: A} and fallback {email: B, all: C, page: {email: D}} give {email: A, all:
	 * C, page: {email: D}}. Where the fallback holds a map, the priority value must be a map too,
	 * or the cast fails.
	 */
	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, Object> mergeTemplates(
			LinkedHashMap<String, Object> priorityTemplates, 
			LinkedHashMap<String, Object> fallbackTemplates) {
		
		String subSharingEntryClassName = "";
		
		for ( Map.Entry<String, Object> sharingEntry : fallbackTemplates.entrySet() ) {
			// Maps are detected by simple class name, so only LinkedHashMap values, as produced by
			// Jackson and the static block, are recursed into; any other value is treated as a
			// leaf.
			subSharingEntryClassName = sharingEntry.getValue().getClass().getSimpleName();
			if ( subSharingEntryClassName.equalsIgnoreCase("LinkedHashMap") ) {
				LinkedHashMap<String, Object> subPriorityTemplates = 
						(LinkedHashMap<String, Object>)priorityTemplates.get(sharingEntry.getKey());
				if ( subPriorityTemplates == null ) {
					subPriorityTemplates = new LinkedHashMap<String, Object>();
				}
			
				subPriorityTemplates = mergeTemplates(
								subPriorityTemplates, 
								(LinkedHashMap<String, Object>)sharingEntry.getValue()
						); 
				
				// The entry is put back even when it already existed; this is how a newly created
				// empty map gets attached.
				priorityTemplates.put(sharingEntry.getKey(), subPriorityTemplates);
			} else {
				if ( !priorityTemplates.containsKey(sharingEntry.getKey())) {
					priorityTemplates.put(sharingEntry.getKey(), sharingEntry.getValue());
				}
			}	
		}
		
		return priorityTemplates;
	}
	
	/**
	 * Applies two merges in order: medium fills gaps in high, then fallback fills gaps in that
	 * result. highPrioTemplates is the map modified and returned.
	 */
	private LinkedHashMap<String, Object> mergeTemplates(
			LinkedHashMap<String, Object> highPrioTemplates, 
			LinkedHashMap<String, Object> mediumPrioTemplates,
			LinkedHashMap<String, Object> fallbackTemplates) {
		
		return mergeTemplates(mergeTemplates(highPrioTemplates, mediumPrioTemplates), fallbackTemplates);
	}
	
	/**
	 * The static block sets email_subject from the share_email_subject string formatted with the
	 * app name, and a JSON placeholder of that name overrides it.
	 */
	public String getEmailSubject() {
		return mPlaceholder.get(KEY_PLACEHOLDER_EMAIL_SUBJECT);
	}

	/**
	 * Every call rewrites page_number, issuename and contenttype in the shared placeholder map
	 * before substitution, so a value left by an earlier call does not carry into this one.
	 */
	public String getSharingText(final String channelType, 
								 final long emagId, 
								 final int pageNumber, 
								 final String contentType) {

		/* --- ADAPTING PLACEHOLDER VALUES IF NEEDED --- */
		if ( pageNumber > 0 ) {
			// A zero or negative page number removes the key, which leaves a %PAGE_NUMBER% token
			// in the template unreplaced.
			mPlaceholder.put(KEY_PLACEHOLDER_PAGENUMBER, String.valueOf(pageNumber));
		} else {
			mPlaceholder.remove(KEY_PLACEHOLDER_PAGENUMBER);
		}

		if ( emagId > 0 ) {
			// Reads the title straight from the database result, so an emag for emagId must exist.
			mPlaceholder.put(KEY_PLACEHOLDER_ISSUENAME,
					SelriNoApplication.getDatabaseAdapter().getEmag(emagId).titleName);
		} else {
			mPlaceholder.remove(KEY_PLACEHOLDER_ISSUENAME);
		}

		if ( contentType != null ) {
			// The contenttype placeholder takes the label for contentType; TYPE_CONTENT_IMAGE, for
			// example, maps to the share_placeholder_image string unless the JSON overrode it.
			mPlaceholder.put(KEY_CONTENT_TYPE, mContentTypes.get(contentType));
		} else {
			mPlaceholder.remove(KEY_CONTENT_TYPE);
		}

		// Whether a content type or page number is present only chooses the template section; the
		// actual values come through the placeholders set above.
		String sharintText = findBestTemplate(
									channelType, 
									emagId,
									pageNumber > 0, 
									contentType != null);

		for ( Map.Entry<String, String> plac : mPlaceholder.entrySet() ) {
			// Each token is the key upper-cased between percent signs: with pageNumber 12,
			// page_number becomes %PAGE_NUMBER% and is replaced by 12. Keys are visited in map
			// order, and each replace covers all occurrences.
			String key = "%" + String.valueOf(plac.getKey()).toUpperCase() + "%";

			if ( sharintText.contains(key) ) {
				sharintText = sharintText.replace(key, plac.getValue());
			}
		}

		return sharintText;
	}
	
	/**
	 * Chooses the most specific template for a channel. For an issue (emagId > 0) it merges the
	 * issue-specific section keyed by the id as text, if present, over all_issues over app;
	 * otherwise it merges all_issues over app. In the result, a content type picks the content
	 * section, else a page number picks the page section, else the channel's top-level text is
	 * used. Without an issue, only the app section is used. The merge writes into the stored issue
	 * or all_issues section itself, and a channel missing from the chosen section yields null.
	 */
	@SuppressWarnings("unchecked")
	private String findBestTemplate(String channelType, 
								 	long emagId, 
								 	boolean hasPageNumber, 
								 	boolean hasContentType) {
		String sharingText = "";
		
		if ( emagId > 0 ) {
			LinkedHashMap<String, Object> template = null;
			
			if ( mTemplates.containsKey(String.valueOf(emagId)) ) {
				LinkedHashMap<String, Object> priorTemplate = (LinkedHashMap<String, Object>)mTemplates.get(String.valueOf(emagId));
				LinkedHashMap<String, Object> mediumPriorTemplate = (LinkedHashMap<String, Object>)mTemplates.get(KEY_ALL_ISSUES);
				LinkedHashMap<String, Object> fallbackOnTemplate = (LinkedHashMap<String, Object>)mTemplates.get(KEY_APP);

				template = mergeTemplates(priorTemplate, mediumPriorTemplate, fallbackOnTemplate);
			} else {
				LinkedHashMap<String, Object> priorTemplate = (LinkedHashMap<String, Object>)mTemplates.get(KEY_ALL_ISSUES);
				LinkedHashMap<String, Object> fallbackOnTemplate = (LinkedHashMap<String, Object>)mTemplates.get(KEY_APP);

				template = mergeTemplates(priorTemplate, fallbackOnTemplate);
			}
			
			if ( hasContentType ) {
				LinkedHashMap<String, Object> contentSectionTemplate = (LinkedHashMap<String, Object>)template.get(KEY_CONTENT);
				sharingText = (String)contentSectionTemplate.get(channelType);
			} else if ( hasPageNumber ) {
				LinkedHashMap<String, Object> pageSectionTemplate = (LinkedHashMap<String, Object>)template.get(KEY_PAGE);
				sharingText = (String)pageSectionTemplate.get(channelType);
			} else {
				// With compile-time defaults and the facebook channel, all_issues has no facebook
				// text of its own, but the merge copied app's share_app_facebook text in, so that
				// text is returned.
				sharingText = (String)template.get(channelType);
			}			
		} else {
			LinkedHashMap<String, Object> appSectionTemplate = (LinkedHashMap<String, Object>)mTemplates.get(KEY_APP);			
			sharingText = (String)appSectionTemplate.get(channelType);
		}
		
		return sharingText;
	}
	
	/**
	 * The Amazon link and store name are used only when the Play Store is not installed and the
	 * Amazon store is. Every other case, including neither store installed, gets the Play Store
	 * link. Both URLs end with the app's package name.
	 */
	private static void checkAppstoreLinks(final Context context) {
		if ( !Utils.isGooglePlayStoreInstalled() && Utils.isAmazonStoreInstalled() ) {
			mCompileTimePlaceholder.put(
					KEY_PLACEHOLDER_APPURL, 
					KEY_APPURL_AMAZONSTORE_PREFIX + context.getPackageName()
			);	
			
			mCompileTimePlaceholder.put(
					KEY_PLACEHOLDER_MARKETNAME, 
					context.getString(R.string.share_store_name_amazon)
			);
		} else {
			mCompileTimePlaceholder.put(
					KEY_PLACEHOLDER_APPURL, 
					KEY_APPURL_PLAYSTORE_PREFIX + context.getPackageName()
			);
			
			mCompileTimePlaceholder.put(
					KEY_PLACEHOLDER_MARKETNAME, 
					context.getString(R.string.share_store_name_google)
			);
		}
	}
	
	/**
	 * Renders a template tree as indented text, two spaces per level. A nested map prints its key
	 * on its own line followed by its entries at tab + 1, and a leaf prints "key | value" with
	 * line breaks in the value turned into spaces. Leaves are cast to String.
	 */
	@SuppressWarnings("unchecked")
	private String debugOutput(LinkedHashMap<String, Object> sharingTemplates, int tab) {
		
		if ( sharingTemplates == null ) {
			return "Templates are NULL!";
		}
		
		StringBuilder result = new StringBuilder();
		String subSharingEntryClassName = "";
		
		for ( Map.Entry<String, Object> sharingEntry : sharingTemplates.entrySet() ) {
			for ( int i = 0; i < tab; i++   ) {
				result.append("  ");
			}
			
			subSharingEntryClassName = sharingEntry.getValue().getClass().getSimpleName();
			if ( subSharingEntryClassName.equalsIgnoreCase("LinkedHashMap") ) {
				result.append(sharingEntry.getKey())
					  .append("\n")
					  .append(debugOutput(
							  	(LinkedHashMap<String, Object>)sharingEntry.getValue(), 
							  	tab + 1)
					  );
			} else {
				result.append(sharingEntry.getKey())
					  .append(" | ")
					  .append(((String)sharingEntry.getValue()).replace("\n", " "))
					  .append("\n");
			}			
		}
		
		return result.toString();
	}

    static {
        // Runs once when the class loads, before any instance exists, so the application instance
        // must already be available. Every default text is read from string resources in the
        // locale current at that moment.
        final Context context = SelriNoApplication.getApplicationInstance();

		/* --- COLLECT BASIC PLACEHOLDER VALUES --- */
        mCompileTimePlaceholder.put(KEY_PLACEHOLDER_APPNAME, context.getString(R.string.app_name));
        // The subject string is formatted with the app name as its argument.
        mCompileTimePlaceholder.put(KEY_PLACEHOLDER_EMAIL_SUBJECT,
                context.getString(R.string.share_email_subject, context.getString(R.string.app_name)));
        checkAppstoreLinks(context);

		/* --- COLLECT DEFAULT SHARING VALUES --- */

        final LinkedHashMap<String, Object> appMessages = new LinkedHashMap<String, Object>();
        appMessages.put(TYPE_CHANNEL_EMAIL, context.getString(R.string.share_app_mail));
        appMessages.put(TYPE_CHANNEL_ALL, context.getString(R.string.share_app_all));
        appMessages.put(TYPE_CHANNEL_FACEBOOK, context.getString(R.string.share_app_facebook));

        final LinkedHashMap<String, Object> contentMessages = new LinkedHashMap<String, Object>();
        contentMessages.put(TYPE_CHANNEL_EMAIL, context.getString(R.string.share_content_mail));
        contentMessages.put(TYPE_CHANNEL_ALL, context.getString(R.string.share_content_all));
        contentMessages.put(TYPE_CHANNEL_FACEBOOK, context.getString(R.string.share_content_facebook));

        final LinkedHashMap<String, Object> pageMessages = new LinkedHashMap<String, Object>();
        pageMessages.put(TYPE_CHANNEL_EMAIL, context.getString(R.string.share_page_mail));
        pageMessages.put(TYPE_CHANNEL_ALL, context.getString(R.string.share_page_all));
        pageMessages.put(TYPE_CHANNEL_FACEBOOK, context.getString(R.string.share_page_facebook));

        final LinkedHashMap<String, Object> issueMessages = new LinkedHashMap<String, Object>();
        issueMessages.put(TYPE_CHANNEL_EMAIL, context.getString(R.string.share_emag_mail));
        issueMessages.put(TYPE_CHANNEL_ALL, context.getString(R.string.share_emag_all));
        // Issue templates nest content and page sections, which findBestTemplate selects by
        // content type and page number; the app section has no such sections.
        issueMessages.put(KEY_CONTENT, contentMessages);
        issueMessages.put(KEY_PAGE, pageMessages);

        mCompileTimeTemplates.put(KEY_APP, appMessages);
        mCompileTimeTemplates.put(KEY_ALL_ISSUES, issueMessages);

        // Keyed by the TYPE_CONTENT constants that callers pass to getSharingText. The label
        // reaches the text through the contenttype placeholder, that is %CONTENTTYPE%.
        mCompileTimeContentTypes.put(TYPE_CONTENT_IMAGE, context.getString(R.string.share_placeholder_image));
        mCompileTimeContentTypes.put(TYPE_CONTENT_TEXT, context.getString(R.string.share_placeholder_text));
        mCompileTimeContentTypes.put(TYPE_CONTENT_WIDGET, context.getString(R.string.share_placeholder_widget));
        mCompileTimeContentTypes.put(TYPE_CONTENT_VIDEO, context.getString(R.string.share_placeholder_video));
        mCompileTimeContentTypes.put(TYPE_CONTENT_AUDIO, context.getString(R.string.share_placeholder_audio));
        mCompileTimeContentTypes.put(TYPE_CONTENT_LINK, context.getString(R.string.share_placeholder_link));
    }
}
