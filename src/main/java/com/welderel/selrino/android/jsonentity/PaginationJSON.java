package com.welderel.selrino.android.jsonentity;

/**
 * JSON keys of the pagination meta data.
 */
public class PaginationJSON {

  /**
   * Keys of the pagination object in edition list responses.
   */
  public static final String KEY_PAGINATION = "pagination";
  public static final String KEY_TOTAL_ENTRIES = "total_entries";
  public static final String KEY_EDITIONS_PER_PAGE = "per_page";
  public static final String KEY_ALL_EDITION_IDS = "ids";

}
