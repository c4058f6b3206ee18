/*
 * Holds the view name and column names for reading resource rows; the class exposes only string
 * constants, and its private constructor stops it from being instantiated.
 */
package com.welderel.selrino.android.database.entity;

public final class ViewResource {
    private ViewResource() { }
    
    public static final String VIEW = "resource_view";
    public static final String ID = "id";
    public static final String PAGE_ID = "page_id";
    public static final String TYPE_ID = "type_id";
    public static final String TYPE = "type";
    public static final String SOURCE = "source";
    public static final String SOURCE_ID = "source_id";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String CONTENT = "content";
    /**
     * Column whose value holds the hotzones that belong to a resource row.
     */
    public static final String HOTZONES = "hotzones";
}
