/*
 * Reads points of interest and their categories from an existing SQLite file opened through
 * SQLiteOpenHelper. The static readers take an open database, run raw queries, map each row into
 * entity objects and close their cursor in finally. Any exception is logged, and the caller gets
 * whatever was gathered so far: a partial or empty list, or null. Property rows all come from
 * PROPERTY_SELECT through readProperty, so their column orders must stay aligned.
 * getPropertyDetailsById builds on getPropertyById and adds the address and semantics queries.
 */
package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class is a layer between the application and the POI database content/poi/poi.sqlite3,
 * which comes with the POI archive:
 * category(id, name), property(id, category_id, name, description, picture, rating, lat, lng,
 * street, house_nr, postal_code, city, phone, email, web) and
 * semantics(id, property_id, name, content, rating).
 */
public class PoiDatabaseManager extends SQLiteOpenHelper {
    private static final String LOG_TAG = "PoiDatabaseManager";

    /**
     * The column order here is the index order readProperty relies on (0 id through 7 category
     * name). The LEFT JOIN keeps properties without a matching category and gives them a null
     * category.
     */
    private static final String PROPERTY_SELECT = "SELECT p.id, p.name, p.description, p.picture, p.rating, "
            + "p.lat, p.lng, c.name FROM property p LEFT JOIN category c ON c.id = p.category_id";

    public PoiDatabaseManager(Context ctx, String databasePath, int databaseVersion) {
        super(ctx, databasePath, null, databaseVersion);
    }

    /**
     * Empty: this helper neither creates nor migrates any table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return all categories sorted by name; empty when the database is missing
     */
    public static ArrayList<PoiCategory> getAllPoiCategories(SQLiteDatabase db) {
        ArrayList<PoiCategory> categories = new ArrayList<PoiCategory>();
        Cursor cursor = null;
        try {
            // NOCASE makes the order ignore ASCII letter case, so apple sorts between Ant and Bee.
            cursor = db.rawQuery("SELECT id, name FROM category ORDER BY name COLLATE NOCASE", null);
            while (cursor.moveToNext()) {
                PoiCategory category = new PoiCategory();
                category.mId = cursor.getInt(0);
                category.mName = cursor.getString(1);
                categories.add(category);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getAllPoiCategories:: " + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
        return categories;
    }

    /**
     * @param orderBy DatabaseAdapter.PROPERTIES_SORTING_ABC, _DISTANCE or _RATING (best first)
     * @param currentLocation where distances are measured from; null leaves them at -1
     * @param salesType a category name to keep, or null for all
     * @return the properties; empty when the database is missing
     */
    public static ArrayList<Property> getSortedProperties(SQLiteDatabase db, int orderBy,
            Location currentLocation, String salesType) {
        ArrayList<Property> properties = new ArrayList<Property>();
        Cursor cursor = null;
        try {
            // Only the rating order is done in SQL. Distance order needs each row's computed
            // distance, so that query sorts by name and the list is resorted below.
            String order = orderBy == DatabaseAdapter.PROPERTIES_SORTING_RATING
                    ? " ORDER BY p.rating DESC, p.name COLLATE NOCASE" : " ORDER BY p.name COLLATE NOCASE";
            if (salesType == null) {
                cursor = db.rawQuery(PROPERTY_SELECT + order, null);
            } else {
                // Filtering on c.name drops properties without a category, since a NULL name never
                // equals the argument.
                cursor = db.rawQuery(PROPERTY_SELECT + " WHERE c.name = ?" + order, new String[] { salesType });
            }
            while (cursor.moveToNext()) {
                Property property = readProperty(cursor);
                if (currentLocation != null) {
                    // distanceBetween writes the distance in metres into the first array slot.
                    // Without a location, mDistance keeps its default.
                    float[] distance = new float[1];
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            property.mLat, property.mLng, distance);
                    property.mDistance = distance[0];
                }
                properties.add(property);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getSortedProperties:: " + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
        // Collections.sort is stable, so properties at equal distance keep their name order. With
        // no location the name order stands.
        if (orderBy == DatabaseAdapter.PROPERTIES_SORTING_DISTANCE && currentLocation != null) {
            Collections.sort(properties, new Comparator<Property>() {
                @Override
                public int compare(Property a, Property b) {
                    return Float.compare(a.mDistance, b.mDistance);
                }
            });
        }
        return properties;
    }

    /**
     * @return the property with its list fields, or null
     */
    public static Property getPropertyById(SQLiteDatabase db, int id) {
        Property property = null;
        Cursor cursor = null;
        try {
            // The id is a bound argument; moveToFirst reads the single matching row if there is
            // one.
            cursor = db.rawQuery(PROPERTY_SELECT + " WHERE p.id = ?", new String[] { String.valueOf(id) });
            if (cursor.moveToFirst()) {
                property = readProperty(cursor);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPropertyById:: " + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
        return property;
    }

    /**
     * @return the property with its address block and semantics, or null
     */
    public static Property getPropertyDetailsById(SQLiteDatabase db, int id) {
        Property property = getPropertyById(db, id);
        if (property == null) {
            return null;
        }
        // Details and semantics are created before querying, so they are non-null even when the
        // queries find nothing or fail.
        property.mDetails = new Property.PropertyDetails();
        property.mSemantics = new ArrayList<Property.PropertySemantics>();
        Cursor cursor = null;
        try {
            String[] args = new String[] { String.valueOf(id) };
            cursor = db.rawQuery("SELECT street, house_nr, postal_code, city, phone, email, web FROM property "
                    + "WHERE id = ?", args);
            if (cursor.moveToFirst()) {
                property.mDetails.mStreet = cursor.getString(0);
                property.mDetails.mHouseNr = cursor.getString(1);
                property.mDetails.mPostalCode = cursor.getString(2);
                property.mDetails.mCity = cursor.getString(3);
                property.mDetails.mPhone = cursor.getString(4);
                property.mDetails.mEmail = cursor.getString(5);
                property.mDetails.mWeb = cursor.getString(6);
            }
            // The first cursor is closed here because the variable is reused; finally only sees
            // the second one. A failure after this point still returns the property with whatever
            // details were filled so far.
            cursor.close();
            // Semantics come in id order; a property with none gets an empty list.
            cursor = db.rawQuery("SELECT name, content, rating FROM semantics WHERE property_id = ? ORDER BY id", args);
            while (cursor.moveToNext()) {
                Property.PropertySemantics semantics = new Property.PropertySemantics();
                semantics.mName = cursor.getString(0);
                semantics.mContent = cursor.getString(1);
                semantics.mRating = cursor.getInt(2);
                property.mSemantics.add(semantics);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getPropertyDetailsById:: " + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
        return property;
    }

    /**
     * Reads the current row of a PROPERTY_SELECT cursor, which must already be positioned on a
     * row.
     */
    private static Property readProperty(Cursor cursor) {
        Property property = new Property();
        property.mId = cursor.getInt(0);
        property.mName = cursor.getString(1);
        property.mDescription = cursor.getString(2);
        property.mPicture = cursor.getString(3);
        property.mRating = cursor.getInt(4);
        property.mLat = cursor.getDouble(5);
        property.mLng = cursor.getDouble(6);
        property.mCategory = cursor.getString(7);
        return property;
    }

    /**
     * cursor is still null when rawQuery threw, and getPropertyDetailsById may pass one it has
     * already closed.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
