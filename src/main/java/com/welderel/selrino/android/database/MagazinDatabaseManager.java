/*
 * Reads an edition's SQLite file of pages, resources and hotzones, and returns the results either
 * as lists and arrays or as open Cursors. determineEmagDatabaseVersion sets a static flag that is
 * shared by every instance and every database. That flag decides whether the hotzone queries and
 * createViewHotzone also read the widget_type and widget_icon columns. Call it on the same
 * database before any hotzone query, or those queries use whatever schema the flag last recorded.
 * Every query catches its own exceptions and logs them, then returns a default value.
 */
package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.ViewHotzone.WidgetType;

import java.util.ArrayList;

/**
 * This class is a layer between the application and the database. This
 * database contains info about all pages, hotzones and resources of this
 * edition.
 *
 */
public class MagazinDatabaseManager extends SQLiteOpenHelper {
    private static final String LOG_TAG = "MagazinDatabaseManager";
    private static final String DATABASE_NAME = "emag.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Static, so one flag covers the whole process; opening a second edition with a different
     * schema needs determineEmagDatabaseVersion to run again for that database.
     */
    private static boolean mIsNewEmagDatabase = false;

    /**
     * Opens the helper on the file emag.db at version 1.
     */
    public MagazinDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Passes databasePath as the helper's database name, so the caller chooses both the file and
     * the version number.
     */
    public MagazinDatabaseManager(Context ctx, String databasePath, int databaseVersion) {
        super(ctx, databasePath, null, databaseVersion);
    }

    /**
     * Creates no tables; every query below expects page_view, resource_view and hotzone_view to
     * exist already in the opened file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Marks the database as new when the hotzone_view table has a widget_type
     * column.
     */
    public void determineEmagDatabaseVersion(SQLiteDatabase database) {
        mIsNewEmagDatabase = false;
        try {
            Cursor cursor = database.rawQuery("PRAGMA table_info(hotzone_view)", null);
            while (cursor != null && cursor.moveToNext()) {
                String columnName = cursor.getString(cursor.getColumnIndex("name"));
                // Columns x, y, width and widget_type set the flag to true; the same columns
                // without widget_type leave it false.
                if (columnName != null && columnName.equals("widget_type")) {
                    mIsNewEmagDatabase = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // If this fails the flag stays false, so later queries use the column set without
            // widget_type and widget_icon.
            Log.e(LOG_TAG, "::getPageResource", e);
        }
    }

    /**
     * Read by createViewHotzone for each row, so it must agree with the flag value that was used
     * to build that row's query.
     */
    public static boolean hasCurrentEmagNewDatabase() {
        return mIsNewEmagDatabase;
    }

    /**
     * Reads all resources of the specific page and provide information about
     * them in a Cursor The executed query contains information about x, y,
     * width, height of the hotzone; content, type, source_id and resource id
     *
     * @param pageId
     *            specifies from which page to read all hotzones
     * @return Cursor that contains information from the database
     */
    public static Cursor getPageResources(SQLiteDatabase dbEmag, long pageId) {
        // The caller owns the returned Cursor and must close it; the method returns null when
        // rawQuery throws.
        Cursor c = null;
        try {
            String[] args = { String.valueOf(pageId) };

            // The hotzone id is aliased hotzone_id here, not id, so this cursor has no "id" column
            // for createViewHotzone to read.
            String SQL = "select hv.x AS x, hv.y AS y, hv.width AS width, hv.height AS height, rv.content AS content, rv.type_id AS type_id, rv.source_id AS source_id, hv.id AS hotzone_id, hv.resource_id AS resource_id"
                    + " from hotzone_view hv join resource_view rv on rv.id = hv.resource_id where hv.page_id=?";
            c = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPageResource", e);
        }
        return c;

    }

    public static ArrayList<ViewHotzone> getAllPageHotzones(SQLiteDatabase dbEmag, long pageId) {
        ArrayList<ViewHotzone> hotzones = new ArrayList<ViewHotzone>();
        try {
            // The widget columns are appended only when the flag is set, which matches the reads
            // that createViewHotzone does under the same check.
            String SQL = "SELECT hv.x AS x, hv.y AS y, hv.width AS width, hv.height AS height, rv.content AS content, "
                    + "rv.type_id AS type_id, rv.source_id AS source_id, hv.id AS id, hv.resource_id AS resource_id"
                    + (mIsNewEmagDatabase ? ", hv.widget_type AS widget_type, hv.widget_icon AS widget_icon" : "")
                    + " FROM hotzone_view hv JOIN resource_view rv ON rv.id = hv.resource_id WHERE hv.page_id = ? ";
            // pageId is bound as a string parameter to the placeholder.
            Cursor c = dbEmag.rawQuery(SQL, new String[] { String.valueOf(pageId) });
            if (c != null) {
                // One ViewHotzone per row; the inner join drops hotzones whose resource_id has no
                // row in resource_view.
                while (c.moveToNext()) {
                    ViewHotzone hotzone = createViewHotzone(pageId, c);
                    hotzones.add(hotzone);
                }
                c.close();
            }

        } catch (Exception e) {
            // If a row fails partway, the hotzones already added are still returned.
            Log.e(LOG_TAG, "::getPageResource", e);
        }
        return hotzones;
    }

    /**
     * Reads from database information about all areas regarding the given
     * resource.
     *
     * @param id
     *            - resource id
     */
    public static ArrayList<ViewHotzone> getHotzones(SQLiteDatabase db, long id, long pageId) {
        // Returns an empty list when no hotzone on this page points at the given resource or when
        // the query fails.
        ArrayList<ViewHotzone> hotzones = new ArrayList<ViewHotzone>();
        Cursor c = null;
        try {
            String SQL = "SELECT hv.x AS x, hv.y AS y, hv.width AS width, hv.height AS height, rv.content AS content, "
                    + "rv.type_id AS type_id, rv.source_id AS source_id, hv.id AS id, hv.resource_id AS resource_id"
                    + (mIsNewEmagDatabase ? ", hv.widget_type AS widget_type, hv.widget_icon AS widget_icon" : "")
                    + " FROM hotzone_view hv JOIN  resource_view rv ON rv.id = hv.resource_id WHERE hv.resource_id = ? AND hv.page_id = ? ";

            // Binds the resource id first and the page id second, in the order of the two
            // placeholders.
            c = db.rawQuery(SQL, new String[] { String.valueOf(id), String.valueOf(pageId) });
            while (c != null && c.moveToNext()) {
                ViewHotzone hotzone = createViewHotzone(pageId, c);
                hotzones.add(hotzone);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getHotzoneDimensions:: " + e.getMessage(), e);
        } finally {
            if (c != null)
                c.close();
        }
        return hotzones;
    }

    /**
     * Looks columns up by alias, so the cursor must alias hv.id as id and must hold widget_type
     * and widget_icon whenever the flag is true; getAllPageHotzones and getHotzones build exactly
     * that shape.
     */
    private static ViewHotzone createViewHotzone(long pageId, Cursor c) {
        ViewHotzone hotzone = new ViewHotzone();
        hotzone.mPageId = pageId;
        hotzone.mId = c.getInt(c.getColumnIndex("id"));
        hotzone.mResourceId = c.getInt(c.getColumnIndex("resource_id"));
        hotzone.mSourceId = c.getInt(c.getColumnIndex("source_id"));
        // The resource's type_id is kept as the old-style type, and it is filled for both schemas.
        hotzone.mOldWidgetType = c.getInt(c.getColumnIndex("type_id"));
        hotzone.mContent = c.getString(c.getColumnIndex("content"));
        hotzone.mX = c.getInt(c.getColumnIndex("x"));
        hotzone.mY = c.getInt(c.getColumnIndex("y"));
        hotzone.mWidth = c.getInt(c.getColumnIndex("width"));
        hotzone.mHeight = c.getInt(c.getColumnIndex("height"));
        // Only the new schema has per-hotzone icon and widget type; under the old schema these
        // fields keep their defaults.
        if (MagazinDatabaseManager.hasCurrentEmagNewDatabase()) {
            hotzone.mWidgetIcon = c.getString(c.getColumnIndex("widget_icon"));
            hotzone.setHotzonesWidgetType(c.getString(c.getColumnIndex("widget_type")));
        }

        // Runs after every coordinate and size field has been set from the row.
        hotzone.initRect();
        return hotzone;
    }

    /**
     * Chooses a query by the schema flag; the two cursors have different columns, because only the
     * new-schema one has widget_type and widget_icon.
     */
    public static Cursor getWidgetsWithIconOfPage(SQLiteDatabase dbEmag, long pageId) {
        if (mIsNewEmagDatabase) {
            return getWidgetsWithIconOfPageFromNewDatabase(dbEmag, pageId);
        } else {
            return getWidgetsWithIconOfPageFromOldDatabase(dbEmag, pageId);
        }
    }
    private static Cursor getWidgetsWithIconOfPageFromOldDatabase(SQLiteDatabase dbEmag, long pageId){
        Cursor cursor = null;

        try {
            // type_id is matched against the enum ordinals of VIDEO, AUDIO and CLASSIC, so
            // reordering WidgetType changes which rows match.
            String[] args = { String.valueOf(pageId), String.valueOf(WidgetType.VIDEO.ordinal()),
                    String.valueOf(WidgetType.AUDIO.ordinal()), String.valueOf(WidgetType.CLASSIC.ordinal()) };

            String SQL = "select hv.x AS x, hv.y AS y, hv.width AS width, hv.height AS height, rv.content AS content"
                    + ", rv.type_id AS type_id, rv.source_id AS source_id, hv.id AS hotzone_id, hv.resource_id AS resource_id"
                    + " from hotzone_view hv join resource_view rv on rv.id = hv.resource_id where hv.page_id=? and"
                    + " (rv.type_id=? or rv.type_id=? or rv.type_id=?)";

            cursor = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getWidgetsWithIconOfPageFromOldDatabase", e);
        }

        return cursor;
    }

    private static Cursor getWidgetsWithIconOfPageFromNewDatabase(SQLiteDatabase dbEmag, long pageId){
        Cursor cursor = null;

        try {
            String[] args = { String.valueOf(pageId)};
            // In the new schema a hotzone counts as a widget with an icon when widget_icon is
            // non-null, whatever its type_id.
            String SQL = "select hv.x AS x, hv.y AS y, hv.width AS width, hv.height AS height,"
                    + " rv.content AS content, rv.type_id AS type_id, rv.source_id AS source_id, "
                    + "hv.id AS hotzone_id, hv.resource_id AS resource_id "
                    + ", hv.widget_type AS widget_type, hv.widget_icon AS widget_icon "
                    + "from hotzone_view hv join resource_view rv on rv.id = hv.resource_id where hv.page_id=? and widget_icon not null";
            cursor = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getWidgetsWithIconOfPageFromNewDatabase", e);
        }

        // The caller must close the returned cursor; the method returns null if the query threw.
        return cursor;
    }

    public static Cursor getAllResourcesOfImageType(SQLiteDatabase dbEmag) {
        Cursor cursor = null;

        try {
            WidgetType type = WidgetType.IMAGE;
            // Binds the IMAGE ordinal as type_id and the literal "1" as source_id, both as
            // strings.
            String[] args = { type.ordinal() + "", "1" };

            String SQL = "SELECT rv.id AS id, rv.content AS content, rv.page_id AS page_id FROM resource_view rv " +
                    "WHERE rv.type_id = ? AND rv.source_id = ?";
            cursor = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getAllResourcesOfImageType", e);
        }

        return cursor;
    }

    public static Cursor getImageResource(SQLiteDatabase dbEmag, long id) {
        Cursor cursor = null;

        try {
            String[] args = { String.valueOf(id) };

            // Looks up one resource by id without filtering on type, despite the method name.
            String SQL = "SELECT rv.id AS id, rv.content AS content, rv.page_id AS page_id FROM resource_view rv " +
                    "WHERE rv.id = ?";
            cursor = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getAllResourcesOfImageType", e);
        }

        return cursor;
    }

    public static Cursor getImageDetails(SQLiteDatabase dbEmag, long id) {
        Cursor cursor = null;

        try {
            String[] args = { String.valueOf(id) };

            // Position and size here come from resource_view itself, not from any hotzone that
            // shows the resource.
            String SQL = "SELECT rv.x AS x, rv.y AS y, rv.width AS width, rv.height AS height, rv.type_id AS type_id, " +
                    "rv.source_id AS source_id, rv.name AS name, rv.description AS description, rv.content AS content " +
                    "FROM resource_view rv WHERE rv.id=?";

            cursor = dbEmag.rawQuery(SQL, args);

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getImageDetails", e);
        }
        return cursor;
    }

    /**
     * Reads all page ids from the database
     */
    public static Long[] getPagesId(SQLiteDatabase dbEmag) {
        // Stays null only when the query throws; a database with no pages yields an empty array
        // instead.
        Long[] idsArr = null;
        ArrayList<Long> idsList = new ArrayList<Long>();
        try {
            // No ORDER BY, so the ids come back in whatever order SQLite returns them;
            // getPagesDetails orders by page_index.
            String SQL = "select pv.id AS page_id from page_view pv ";
            Cursor cursor = dbEmag.rawQuery(SQL, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    idsList.add(cursor.getLong(cursor.getColumnIndex("page_id")));
                }
                cursor.close();
            }
            idsArr = idsList.toArray(new Long[idsList.size()]);
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPagesUri", e);
        }
        return idsArr;
    }

    /**
     * Reads all content uri of pages from the database
     */
    public static String[] getPagesUri(SQLiteDatabase dbEmag, String magazineRoot) {
        // Starts as an empty array, so a failure returns zero paths rather than null.
        String[] pathArr = new String[0];
        ArrayList<String> pathList = new ArrayList<String>();
        try {
            String SQL = "select pv.path AS content from page_view pv ";
            Cursor cursor = dbEmag.rawQuery(SQL, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Plain string concatenation: for example, a root of "/mag/" and a path of
                    // "p1.png" give "/mag/p1.png", so the root must carry its own trailing
                    // separator.
                    pathList.add(magazineRoot + cursor.getString(cursor.getColumnIndex("content")));
                }
                cursor.close();
            }
            pathArr = pathList.toArray(new String[pathList.size()]);
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPagesUri", e);
        }
        return pathArr;
    }

    /**
     * Reads all pages as absolute paths + this paths will be ordered
     */
    public static ArrayList<String> getPagesDetails(SQLiteDatabase db, String magazineRoot) {
        ArrayList<String> pathList = new ArrayList<String>();
        Cursor c = null;
        try {
            // Sorted by page_index, so list position follows page order; the id column is selected
            // but is not read into the list.
            String selectOrder = "SELECT pv.path AS content, pv.id AS id FROM page_view pv ORDER BY pv.page_index ";
            c = db.rawQuery(selectOrder, null);

            if (c != null) {
                while (c.moveToNext()) {
                    pathList.add(magazineRoot + c.getString(c.getColumnIndex("content")));
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPagesDetails:: " + e.getMessage(), e);
        }
        return pathList;
    }

    /**
     * Reads all resources that are of type Html
     *
     * @return cursor with all Html Resources of the magazine
     */
    public static Cursor getAllHtmlResources(SQLiteDatabase dbEmag) {
        Cursor c = null;
        try {
            // A null database skips the query and returns a null cursor.
            if (dbEmag != null) {
                String SQL = "select rv.content AS content, rv.source_id AS source_id, rv.id AS resource_id, pv.path AS page_path, pv.id AS id, rv.page_id AS page_id"
                        + " from resource_view rv join page_view pv on pv.id = rv.page_id where rv.type_id=2";
                c = dbEmag.rawQuery(SQL, null);
            }
        } catch (Exception e) {
            // On failure a cursor that was already created is closed, and null is not returned in
            // that case.
            if (c != null) {
                c.close();
            }
            Log.e(LOG_TAG, "::getAllHtmlResources", e);
        }
        return c;
    }

    /**
     * Reads all resources that are of the classic widget type
     *
     * @return cursor with all widget resources of the magazine
     */
    public static Cursor getAllWidgetResources(SQLiteDatabase dbEmag) {
        Cursor c = null;
        try {

            String SQL = "select rv.content AS content, rv.source_id AS source_id,"
                    + " rv.id AS resource_id, pv.resource_id AS page_resource_id, pv.id AS id"
                    + " from resource_view rv join page_view pv on pv.id = rv.page_id"
                    + " where rv.type_id=?";
            // Binds the CLASSIC ordinal, so this method matches one of the three type values that
            // the old-schema widget query uses.
            c = dbEmag.rawQuery(SQL, new String[] { String.valueOf(WidgetType.CLASSIC.ordinal()) });

        } catch (Exception e) {
            Log.e(LOG_TAG, "::getAllWidgetResources", e);
        }
        return c;
    }

    /**
     * Reads from page_view table the content which represent the path of
     * this page
     *
     * @param pageId
     *            - id of the page
     * @return String - path of the page
     */
    public static String getPageResourceContentPath(SQLiteDatabase db, long pageId) {
        // Returns the empty string when no page has this id or when the query fails.
        String content = "";

        try {
            // pageId is a long, so the concatenated text can only be a number.
            String selectQuery = "SELECT pv.path AS content FROM page_view pv WHERE pv.id = " + pageId;
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    content = cursor.getString(cursor.getColumnIndex("content"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPageResourceContentPath", e);
        }

        return content;
    }

    /**
     * Finds from resource_view table the content of this resource
     *
     * @param resourceId
     *            - used by SQL query
     * @return String - content of the resource
     */
    public static String getResourceContentPath(SQLiteDatabase db, long resourceId) {
        // Returns null, not an empty string, when nothing matches or the query throws.
        String name = null;
        Cursor cursorResource = null;

        try {
            String[] args = { String.valueOf(resourceId) };

            // The join means a resource is found only if at least one hotzone references it;
            // several hotzones give duplicate rows, and only the first is read.
            String SQL = "SELECT rv.content AS content FROM hotzone_view hv " +
                    "JOIN resource_view rv ON rv.id = hv.resource_id " +
                    "WHERE rv.id = ?";
            cursorResource = db.rawQuery(SQL, args);

            if (cursorResource != null) {
                if (cursorResource.moveToFirst()) {
                    name = cursorResource.getString(cursorResource.getColumnIndex("content"));
                }
                cursorResource.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getResourceContentPath:: " + e.getMessage(), e);
        }

        return name;
    }

    public static int getPageIndex(SQLiteDatabase db, long pageId) {
        // Falls back to 1 when the page is missing or the query fails, so callers cannot tell a
        // missing page from the page whose index is 1.
        int pageIndex = 1;
        Cursor cursorResource = null;

        try {
            String SQL = "SELECT pv.page_index AS page_index FROM page_view pv WHERE pv.id = " + pageId;
            cursorResource = db.rawQuery(SQL, null);

            if (cursorResource != null) {
                if (cursorResource.moveToFirst()) {
                    pageIndex = cursorResource.getInt(cursorResource.getColumnIndex("page_index"));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPageIndex:: " + e.getMessage(), e);
        }finally {
            if (cursorResource != null) {
                cursorResource.close();
            }
        }
        return pageIndex;
    }
}
