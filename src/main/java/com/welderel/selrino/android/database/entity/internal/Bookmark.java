/*
 * Describes a saved bookmark: string constants give the bookmark table and its column names, and
 * public fields carry one row's values. Callers either use the empty constructor and set the
 * fields, or use the six-argument constructor for a new bookmark.
 */
package com.welderel.selrino.android.database.entity.internal;

public class Bookmark {
    public static final String TABLE = "bookmark";
    public static final String ID = "id";
    public static final String EMAG_ID = "emag_id";
    public static final String PAGE_ID = "page_id";
    public static final String RESOURCE_ID = "resource_id";
    /**
     * The column name differs from the constant and field names; this column stores the widget
     * type ordinal.
     */
    public static final String WIDGET_TYPE_ORDINAL = "resource_type";
    public static final String SOURCE_TYPE = "source_type";
    public static final String CONTENT_PATH = "content_path";
    public static final String TIMESTAMP = "timestamp";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PAGE_NUMBER = "page_number";
    public static final String REF_HTML = "ref_html";
    public static final String ARTICLE_ID = "article_id";

    public long id;
    public long emag_id;
    public long page_id;
    public long resource_id;
    /**
     * Holds the value stored in the resource_type column.
     */
    public int widget_type_ordinal;
    public int source_type;
    public String content_path;
    public long timestamp;
    
    public Bookmark() { }
    
    /**
     * Sets every field except id and timestamp, which stay 0 until the caller assigns them.
     */
    public Bookmark(long emagId, long resourceId, String path,
            int resourceType, int sourceType, long pageId) {
        emag_id = emagId;
        resource_id = resourceId;
        content_path = path;
        // The resourceType argument is stored as the widget type ordinal.
        widget_type_ordinal = resourceType;
        source_type = sourceType;
        page_id = pageId;
    }
    
    @Override
    public String toString() {
        // Builds a single line with each field as a label and value, for example "id: 0 emagId: 5
        // ..." for a bookmark not yet given an id.
        StringBuilder sb = new StringBuilder();
        
        sb.append("id: ").append(id);
        sb.append(" emagId: ").append(emag_id);
        sb.append(" page id: ").append(page_id);
        sb.append(" resourceId: ").append(resource_id);
        sb.append(" resourceType: ").append(widget_type_ordinal);
        sb.append(" sourceType: ").append(source_type);
        sb.append(" contentPath: ").append(content_path);
        sb.append(" timestamp: ").append(timestamp);
        
        return sb.toString();
    }
}
