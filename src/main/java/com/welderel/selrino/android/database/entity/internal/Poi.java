/*
 * Describes a downloadable point-of-interest item: its table and column names, separate key names,
 * integer status codes, and the fields of one row.
 */
package com.welderel.selrino.android.database.entity.internal;

public class Poi {

    public static final String TABLE = "poi";
    public static final String ID = "id";
    public static final String URI = "uri";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";
    
    /**
     * The KEY_ names are kept apart from the column names; KEY_TIMESTAMP and TIMESTAMP share a
     * value.
     */
    public static final String KEY_POI = "poi";
    public static final String KEY_URL = "url";
    public static final String KEY_TIMESTAMP = "timestamp";
    
    /*
     * Possible POI statuses
     */
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADING = 1;
    public static final int EXTRACTING = 2;
    public static final int FINISHED = 3;
    public static final int QUEUED = 4;
    
    /*
     * Error
     */
    public static final int ERROR = -1;
    
    
    public long mId;
    public String mUri;
    public long mTimestamp;
    /**
     * Holds one of the status codes above, including ERROR.
     */
    public int mStatus;
}
