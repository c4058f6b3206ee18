/*
 * Holds JSON key names and widget-icon mode values for a title's meta object. It also holds the
 * fields a parsed meta object fills, including its categories, editions and related entities.
 * hasCategoryWithId scans the categories in order and compares ids as strings.
 */
package com.welderel.selrino.android.jsonentity;

import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON entity, corresponding to an meta object in PM app.
 */
public class TitleMeta {
  public static final String KEY_ICON = "icon";
  public static final String KEY_HOTZONES_ICON = "hotzones_icon";
  public static final String KEY_ARCHIVE_URL = "archive_url";
  public static final String KEY_TITLE_TEXT = "title_text";
  public static final String KEY_SETTINGS = "settings";
  public static final String KEY_TITLE_META = "title_meta";

    public static final String WIDGET_ICONS_NONE = "none";
  public static final String WIDGET_ICONS_SINGLE = "single";
  public static final String WIDGET_ICONS_ALL = "all";

  public String mIcon;
  public String mAdvertUrl;
  public String mAdvertTimestamp;
  public String mTitleText;
  public String mTermsURL;
  public String mConditionsURL;
  
  public List<CategoryJSON> mCategories;
  public List<Edition> mEditions;
  public Poi mPoi;
  public ArrayList<SpecialInterests> mSpecialInterests;
  
  public boolean hasCategoryWithId(int categoryId) {
	
	// The int is turned into its decimal text before comparing, so category id "7" matches 7 but
	// "07" or " 7" does not. An empty list yields false.
	for (CategoryJSON category: mCategories) {
		if (category.mId.equals(String.valueOf(categoryId))) {
			return true;
		}
	}

    return false;
  }
}
