/*
 * Holds the JSON key names for category data and the fields a parsed category fills. The id is
 * kept as a string, which TitleMeta.hasCategoryWithId compares against the decimal text of an int.
 */
package com.welderel.selrino.android.jsonentity;

/**
 * JSON entity corresponding to an category object in PM app.
 */
public class CategoryJSON {
  
  public static final String KEY_CATEGORIES = "categories";
  public static final String KEY_CATEGORY = "category";
  public static final String KEY_NAME = "name";
  public static final String KEY_ID = "id";
  public static final String KEY_COVER = "cover";
  public static final String KEY_DATA = "data";
  public static final String KEY_WEIGHT= "weight";
  public static final String KEY_META = "meta";
  
  public int mWeight;
  public String mId;
  public String mCover;
  public String mName;
}
