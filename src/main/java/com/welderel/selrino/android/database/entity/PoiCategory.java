package com.welderel.selrino.android.database.entity;

/**
 * A category of the POI database; its name filters the properties.
 */
public class PoiCategory {

    public int mId;
    /**
     * Passed as salesType, it must equal the category's name exactly.
     */
    public String mName;
}
