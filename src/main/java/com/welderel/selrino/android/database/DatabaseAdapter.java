package com.welderel.selrino.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.ViewImage;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.jsonentity.Subscription;
import com.welderel.selrino.android.jsonentity.SubscriptionUserInfo;
import com.welderel.selrino.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds one SQLiteOpenHelper and one open SQLiteDatabase per slot, indexed by the DATABASE_*
 * constants. The internal database is opened at construction. The emag and POI slots stay null
 * until open succeeds for them.
 */
public class DatabaseAdapter {

    private final SQLiteOpenHelper[] mDatabaseManager;
    private final SQLiteDatabase[] mDatabases;

    /**
     * Default database reference that points to the database without emag
     * content
     */
    public static final int DATABASE_INTERNAL = 0;

    /**
     * Database reference that points to the currently reading emags database
     */
    public static final int DATABASE_EMAG = 1;

    /**
     * Database reference that points to the POI database
     */
    public static final int DATABASE_POI = 2;

    /**
     * Database reference that points to the temporary database when syncing
     */
    public static final int DATABASE_TMP = 3;

    public static final int PROPERTIES_SORTING_ABC = 0;
    public static final int PROPERTIES_SORTING_DISTANCE = 1;
    public static final int PROPERTIES_SORTING_RATING = 2;

    // ******************************************************************************************************************
    // ************************************************* COMMON METHODS *************************************************
    // ******************************************************************************************************************

    public DatabaseAdapter() {
        // Three slots, for DATABASE_INTERNAL, DATABASE_EMAG and DATABASE_POI. DATABASE_TMP
        // databases are never stored here.
        mDatabaseManager = new SQLiteOpenHelper[3];
        mDatabases = new SQLiteDatabase[3];

        mDatabaseManager[DATABASE_INTERNAL] = new InternalDatabaseManager(SelriNoApplication.getApplicationInstance());
        // The writable internal database is opened eagerly, so methods that call checkDbState pass
        // straight after construction.
        mDatabases[DATABASE_INTERNAL] = mDatabaseManager[DATABASE_INTERNAL].getWritableDatabase();
    }

    /**
     * Same as the default constructor, but the helper is built on the given context instead of the
     * application instance.
     */
    public DatabaseAdapter(Context context) {
        mDatabaseManager = new SQLiteOpenHelper[3];
        mDatabases = new SQLiteDatabase[3];

        mDatabaseManager[DATABASE_INTERNAL] = new InternalDatabaseManager(context);
        mDatabases[DATABASE_INTERNAL] = mDatabaseManager[DATABASE_INTERNAL].getWritableDatabase();
    }

    /**
     * Throws IllegalStateException for a null or closed database. Otherwise it returns without
     * doing anything.
     */
    public void checkDbState(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            throw new IllegalStateException("The database has not been opened");
        }
    }

    /**
     * Close the given database
     *
     * @param dbType
     *            of the given database
     */
    public void close(int dbType) {
        // The helper is closed only when its database was open. For a slot whose database is null
        // or already closed, the helper is left in place.
        if (mDatabases[dbType] != null && mDatabases[dbType].isOpen()) {
            mDatabases[dbType].close();
            // Nulling the slot makes isOpen and checkDbState treat it as closed, and makes emag or
            // POI queries receive null until the slot is reopened.
            mDatabases[dbType] = null;

            if (mDatabaseManager[dbType] != null) {
                mDatabaseManager[dbType].close();
                mDatabaseManager[dbType] = null;
            }
        }
    }

    /**
     * Check if the given database is open
     *
     * @param db
     *            to be checked
     * @return true if the given database is open
     */
    public boolean isOpen(SQLiteDatabase db) {
        return db != null && db.isOpen();
    }

    /**
     * Open the database of the given type if its file exists
     *
     * @param emagDbPath
     *            The path where the database is located on the external storage
     * @return The opened database, or null if the file does not exist
     */
    public SQLiteDatabase open(int dbType, String emagDbPath) {
        // If the file does not exist, null is returned and every slot is left unchanged.
        SQLiteDatabase db = null;
        File emagDatabase = new File(emagDbPath);
        if (emagDatabase.exists()) {
            if (dbType == DATABASE_INTERNAL) {
                // The previous helper is closed before being replaced, so only one helper per slot
                // stays referenced.
                if (mDatabaseManager[dbType] != null) {
                    mDatabaseManager[dbType].close();
                }

                mDatabaseManager[dbType] = new InternalDatabaseManager(SelriNoApplication.getApplicationInstance());
                mDatabases[dbType] = mDatabaseManager[dbType].getWritableDatabase();
                db = mDatabases[dbType];
            } else if (dbType == DATABASE_EMAG) {
                // The previous emag helper is closed only when Utils.isSearchReady() is true.
                // Otherwise it is replaced without being closed.
                if (mDatabaseManager[dbType] != null && Utils.isSearchReady()) {
                    mDatabaseManager[dbType].close();
                }

                // The version argument is 1 here, as it is for the POI and temporary helpers.
                mDatabaseManager[dbType] = new MagazinDatabaseManager(SelriNoApplication.getApplicationInstance(), emagDbPath, 1);
                mDatabases[dbType] = mDatabaseManager[dbType].getReadableDatabase();
                ((MagazinDatabaseManager) mDatabaseManager[dbType]).determineEmagDatabaseVersion(mDatabases[dbType]);
                db = mDatabases[dbType];
            } else if (dbType == DATABASE_POI) {
                if (mDatabaseManager[dbType] != null) {
                    mDatabaseManager[dbType].close();
                }

                mDatabaseManager[dbType] = new PoiDatabaseManager(SelriNoApplication.getApplicationInstance(), emagDbPath, 1);
                mDatabases[dbType] = mDatabaseManager[dbType].getReadableDatabase();
                db = mDatabases[dbType];
            } else if (dbType == DATABASE_TMP) {
                // The temporary database is not kept in any slot. The caller holds the only
                // reference and is responsible for closing it.
                db = new MagazinDatabaseManager(SelriNoApplication.getApplicationInstance(), emagDbPath, 1).getReadableDatabase();
            }
        }

        return db;
    }

    // ******************************************************************************************************************
    // ********************************************** GENERAL DATABASE METHODS ******************************************
    // ******************************************************************************************************************

    /**
     * Insert or update the given emag in the internal database.
     *
     * @param emag
     *            Emag to be inserted or replaced
     */
    public long upsertEmag(Emag emag) {
        // Matches on original_id rather than a local id. The returned long is whatever the update
        // or insert call produces.
        checkDbState(mDatabases[DATABASE_INTERNAL]);
        if (InternalDatabaseManager.emagExists(mDatabases[DATABASE_INTERNAL], emag.original_id)) {
            return InternalDatabaseManager.updateEmag(mDatabases[DATABASE_INTERNAL], emag);
        } else {
            return InternalDatabaseManager.insertEmag(mDatabases[DATABASE_INTERNAL], emag);
        }
    }

    /**
     * Insert or replace an entry within the handed over database.
     *
     * @param category
     *            Category to be inserted or replaced
     */
    public long upsertCategory(Category category) {
        checkDbState(mDatabases[DATABASE_INTERNAL]);
        // Matches on category.id. The same update-or-insert rule applies as for emags.
        if (InternalDatabaseManager.categoryExists(mDatabases[DATABASE_INTERNAL], category.id)) {
            return InternalDatabaseManager.updateCategory(mDatabases[DATABASE_INTERNAL], category);
        } else {
            return InternalDatabaseManager.insertCategory(mDatabases[DATABASE_INTERNAL], category);
        }
    }

    /**
     * Returns a cursor to all emags.
     *
     * @return a database cursor to all emags
     */
    public Cursor getAllEmags() {
        // The returned cursor belongs to the caller, which has to close it.
        return InternalDatabaseManager.getAllEmags(mDatabases[DATABASE_INTERNAL]);
    }

    public Set<String> getAmazonSubscriptionProductIds() {
        return InternalDatabaseManager.getAmazonSubscriptionProductIds(mDatabases[DATABASE_INTERNAL]);
    }

    public String getAmazonProductId(long emagId) {
        return InternalDatabaseManager.getAmazonProductId(mDatabases[DATABASE_INTERNAL], emagId);
    }

    /**
     * Returns a cursor to all emags of a specific category
     *
     * @return a database cursor to all emags of a specific category
     */
    public Cursor getAllEmagsByCategory(long categoryId) {
        return InternalDatabaseManager.getAllEmagsByCategory(mDatabases[DATABASE_INTERNAL], categoryId);
    }

    /**
     * Returns a cursor to all categories.
     *
     * @return a database cursor to all categories
     */
    public Cursor getAllCategories() {
        return InternalDatabaseManager.getAllCategories(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * @return a cursor to the sorted list of categories in the database
     */
    public Cursor getSortedCategories() {
        return InternalDatabaseManager.getSortedCategories(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * Returns an Emag entity to a specific emag id
     *
     * @param id
     *            of the emag
     * @return an emag entity
     */
    public Emag getEmag(long id) {
        // getAdvertTemplate and isAdvertEnabled treat a null result as an emag that does not
        // exist.
        return InternalDatabaseManager.getEmag(mDatabases[DATABASE_INTERNAL], id);
    }

    /**
     * Returns a Category entity to a specific category id
     *
     * @param id
     *            of the category
     * @return a category entity
     */
    public Category getCategory(long id) {
        return InternalDatabaseManager.getCategory(mDatabases[DATABASE_INTERNAL], id);
    }

    /**
     * Returns the cursor pointing to the emag
     *
     * @param id
     *            of the emag
     * @return a cursor pointing to the emag
     */
    public Cursor getEmagCursor(long id) {
        return InternalDatabaseManager.getEmagCursor(mDatabases[DATABASE_INTERNAL], id);
    }

    /**
     * Get all images within an emag.
     *
     * @param id
     *            of the emag
     * @return a list of images of the emag
     */
    public ArrayList<ViewImage> getImagesForImageBoardByEmagId(long id) {
        // Reads both the internal and the emag slot, so open must first have succeeded for
        // DATABASE_EMAG.
        return InternalDatabaseManager.getImagesForImageBoardByEmagId(mDatabases[DATABASE_INTERNAL],
                mDatabases[DATABASE_EMAG], id);
    }

    /**
     * Get a specific image resource
     *
     * @param pageId
     *            of the page
     * @param resourceId
     *            of the image
     * @return the specific image
     */
    public ArrayList<ViewImage> getImageResource(long pageId, long resourceId) {
        return InternalDatabaseManager.getImagesResource(mDatabases[DATABASE_INTERNAL],
                mDatabases[DATABASE_EMAG], pageId, resourceId);
    }

    /**
     * Returns the last page that was opened by the user
     *
     * @param emagID
     *            of the emag
     * @return the last page that was opened by the user
     */
    public int getLastOpenedPage(long emagID) {
        return InternalDatabaseManager.getLastOpenedPage(mDatabases[DATABASE_INTERNAL], emagID);
    }

    /**
     * Update the last opened page of the given emag
     *
     * @param emagID
     *            of the emag
     * @param lastPage
     *            opened
     */
    public int setLastOpenedPage(long emagID, int lastPage) {
        return InternalDatabaseManager.setLastOpenedPage(mDatabases[DATABASE_INTERNAL], emagID, lastPage);
    }

    /**
     * Reset all emags - all characteristic values are restored to default
     */
    public int resetAllEmags() {
        return InternalDatabaseManager.resetAllEmags(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * Delete the complete emag and all the data associated with it
     *
     * @param emagId
     *            the id of the emag to be deleted
     */
    public void deleteCompleteEmag(long emagId) {
        InternalDatabaseManager.deleteCompleteEmag(mDatabases[DATABASE_INTERNAL], emagId);
    }

    /**
     * @param emagId
     *            the emag to be updated
     * @param isPurchased
     *            value to be set
     */
    public void setEmagPurchased(long emagId, boolean isPurchased) {
        // The column name is passed as a literal and has to match the internal emag table. The
        // same applies to the other setters built on setBooleanValue and setStringValue.
        InternalDatabaseManager.setBooleanValue(mDatabases[DATABASE_INTERNAL], "purchased", emagId,
                isPurchased);
    }

    /**
     * @param emagId
     *            the emag to be updated
     * @param isArchived
     *            value to be set
     */
    public void setEmagArchived(long emagId, boolean isArchived) {
        InternalDatabaseManager.setBooleanValue(mDatabases[DATABASE_INTERNAL], "archived", emagId,
                isArchived);
    }

    /**
     * Set if the magazine has been retrieved through a profile callback.
     *
     * @param emagId
     *            the emag to be updated
     * @param isFromProfileUrl
     *            value to be set
     */
    public void setEmagIsFromProfileUrl(long emagId, boolean isFromProfileUrl) {
        InternalDatabaseManager.setBooleanValue(mDatabases[DATABASE_INTERNAL], "is_from_profile_url",
                emagId, isFromProfileUrl);
    }

    /**
     * Set if the magazine has been retrieved through an archive callback.
     *
     * @param emagId
     *            the emag to be updated
     * @param isFromArchiveUrl
     *            value to be set
     */
    public void setEmagIsFromArchiveUrl(long emagId, boolean isFromArchiveUrl) {
        InternalDatabaseManager.setBooleanValue(mDatabases[DATABASE_INTERNAL], "is_from_archive_url",
                emagId, isFromArchiveUrl);
    }

    /**
     * Set the advert as enabled.
     *
     * @param emagId
     *            the emag to be updated
     * @param isAdvertEnabled
     *            value to be set
     */
    public void setAdvertEnabled(long emagId, boolean isAdvertEnabled) {
        InternalDatabaseManager.setBooleanValue(mDatabases[DATABASE_INTERNAL], "is_advert_enabled",
                emagId, isAdvertEnabled);
    }

    /**
     * Set the advert template.
     *
     * @param emagId
     *            the emag to be updated
     * @param advertTemplate
     *            value to be set
     */
    public void setAdvertTemplate(long emagId, String advertTemplate) {
        InternalDatabaseManager.setStringValue(mDatabases[DATABASE_INTERNAL], "advert_template", emagId,
                advertTemplate);
    }

    /**
     * Insert a bookmark into the database
     *
     * @param b
     *            bookmark that should be inserted
     * @return the current id of the bookmark
     */
    public long insertBookmark(Bookmark b) {
        return InternalDatabaseManager.insertBookmark(mDatabases[DATABASE_INTERNAL], b);
    }

    /**
     * Replace the given bookmark
     *
     * @param b
     *            bookmark that should be inserted
     * @return true if the bookmark was updated
     */
    public boolean updateBookmark(Bookmark b) {
        return InternalDatabaseManager.updateBookmark(mDatabases[DATABASE_INTERNAL], b);
    }

    /**
     * Get all bookmarks for the specific emag
     *
     * @param emagId
     *            for which the bookmarks should be returned
     * @return all bookmarks for the specific emag
     */
    public ArrayList<List<Bookmark>> getBookmarks(long emagId) {
        return InternalDatabaseManager.getBookmarks(mDatabases[DATABASE_INTERNAL], emagId);
    }

    /**
     * Get the bookmark of the given resource and emag
     *
     * @param emagId
     *            the emag id
     * @param id
     *            the id of the resource or page
     * @return a bookmark based on the given data or null if no bookmark is
     *         found
     */
    public Bookmark getBookmark(long emagId, long id) {
        return InternalDatabaseManager.getBookmark(mDatabases[DATABASE_INTERNAL], emagId, id);
    }

    /**
     * @return a list of all emags that are marked as bookmarked
     */
    public ArrayList<Long> getBookmarkedEmags() {
        return InternalDatabaseManager.getBookmarkedEmags(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * Delete all bookmarks related to the given resource
     *
     * @param emagID
     *            the id of the emag of the bookmark
     * @param resourceID
     *            of the resource to delete related bookmarks
     */
    public long deleteResourceBookmark(long emagID, long resourceID) {

        return InternalDatabaseManager.deleteResourceBookmark(mDatabases[DATABASE_INTERNAL], emagID, resourceID);
    }

    /**
     * Delete all bookmarks related to a specific page
     *
     * @param emagID
     *            the id of the emag of the bookmark
     * @param pageID
     *            of the page which bookmarks should be deleted
     */
    public long deletePageBookmark(long emagID, long pageID) {
        return InternalDatabaseManager.deletePageBookmark(mDatabases[DATABASE_INTERNAL], emagID, pageID);
    }

    // ******************************************************************************************************************
    // ********************************************** EMAG METHODS ******************************************************
    // ******************************************************************************************************************
    /**
     * Returns a cursor to a page
     *
     * @param scene_id
     *            unique id of the page
     * @return Cursor to a page
     */
    public Cursor getPageResources(SQLiteDatabase emagDb, long scene_id) {
        // Unlike most emag queries, this one takes the database as a parameter, so it also works
        // on a temporary database returned by open.
        return MagazinDatabaseManager.getPageResources(emagDb, scene_id);
    }

    /**
     * Returns an ArrayList of the given hotspot for a page id
     *
     * @param hotzoneId
     *            unique id of the hotspot
     * @param pageId
     *            unique id of the page
     * @return an ArrayList of the given hotspot for a page id
     */
    public ArrayList<ViewHotzone> getHotzones(long hotzoneId, long pageId) {
        // Queries the DATABASE_EMAG slot, which is null until an emag database has been opened,
        // and again after close(DATABASE_EMAG).
        return MagazinDatabaseManager.getHotzones(mDatabases[DATABASE_EMAG], hotzoneId, pageId);
    }

    /**
     * Returns an ArrayList of all hotspot for a scene id
     *
     * @param pageId
     *            unique id of the page
     * @return an ArrayList of all hotspot for a page id
     */
    public ArrayList<ViewHotzone> getAllPageHotzones(long pageId) {
        return MagazinDatabaseManager.getAllPageHotzones(mDatabases[DATABASE_EMAG], pageId);
    }

    /**
     * Returns a cursor to all media elements for a page id
     *
     * @param pageId
     *            unique id of the page
     * @return a cursor to all media elements for a page id
     */
    public Cursor getPageMediaResources(long pageId) {
        return MagazinDatabaseManager.getWidgetsWithIconOfPage(mDatabases[DATABASE_EMAG], pageId);
    }

    /**
     * Returns an cursor to all details of the given image
     *
     * @param resourceId
     *            of the image to return the details
     * @return a cursor to all details of an image or null if none exists
     */
    public Cursor getImageDetails(long resourceId) {
        return MagazinDatabaseManager.getImageDetails(mDatabases[DATABASE_EMAG], resourceId);
    }

    /**
     * @param emagId
     *            of the emag
     * @param resourceId
     *            of the resource to be checked
     * @return true if the resource is bookmarked
     */
    public boolean isResourceBookmarked(long emagId, long resourceId) {
        return InternalDatabaseManager.isResourceBookmarked(mDatabases[DATABASE_INTERNAL], emagId, resourceId);
    }

    /**
     * @param emagId
     *            of the emag
     * @param pageId
     *            of the page to be checked
     * @return true if the page is bookmarked
     */
    public boolean isPageBookmarked(long emagId, long pageId) {
        return InternalDatabaseManager.isPageBookmarked(mDatabases[DATABASE_INTERNAL], emagId, pageId);
    }

    /**
     * @param emagPath
     *            to get the pages uris
     * @return a list of all pages of the emag as uri
     */
    public String[] getPagesUri(String emagPath) {
        // Delegates to the overload with the currently open emag database. The overload accepts
        // any emag database, such as a temporary one.
        return getPagesUri(mDatabases[DATABASE_EMAG], emagPath);
    }

    /**
     * @param emagPath
     *            to get the pages uris
     * @param emagDb
     *            that should be used
     * @return a list of all pages of the emag as uri
     */
    public String[] getPagesUri(SQLiteDatabase emagDb, String emagPath) {
        return MagazinDatabaseManager.getPagesUri(emagDb, emagPath);
    }

    /**
     * Returns all pageIds of an emag as an array
     *
     * @param emagDb
     *            the database to get pages from
     * @return all pageIds of an emag
     */
    public Long[] getPageIds(SQLiteDatabase emagDb) {
        // Works on any emag database passed in, not only the one in the DATABASE_EMAG slot.
        return MagazinDatabaseManager.getPagesId(emagDb);
    }

    /**
     * Returns the details of each page
     *
     * @param emagPath
     *            root folder of the emag
     * @return list which contains page details uri
     */
    public ArrayList<String> getPageDetails(String emagPath) {
        return MagazinDatabaseManager.getPagesDetails(mDatabases[DATABASE_EMAG], emagPath);
    }

    /**
     * @return all emags that are marked as purchased
     */
    public Cursor getPurchasedEmags() {
        return InternalDatabaseManager.getPurchasedEmags(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * @return all emags that are marked as archived
     */
    public Cursor getArchivedEmags() {
        return InternalDatabaseManager.getArchivedEmags(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * Returns all html resources
     *
     * @param emagDb
     *            that should be used to get all html resources
     * @return all html resources
     */
    public Cursor getAllHtmlResources(SQLiteDatabase emagDb) {
        return MagazinDatabaseManager.getAllHtmlResources(emagDb);
    }

    /**
     * Returns all widgets resources
     *
     * @param emagDb
     *            that should be used to get all widget resources
     * @return all widget resources
     */
    public Cursor getAllWidgetResources(SQLiteDatabase emagDb) {
        return MagazinDatabaseManager.getAllWidgetResources(emagDb);
    }

    /**
     * @param pageId
     *            to get the content path
     * @return the content path of the page
     */
    public String getPageResourceContentPath(long pageId) {
        return MagazinDatabaseManager.getPageResourceContentPath(mDatabases[DATABASE_EMAG], pageId);
    }

    /**
     * @param resourceId
     *            to get the content path
     * @return the content path of the resource
     */
    public String getResourceContentPath(long resourceId) {
        return MagazinDatabaseManager.getResourceContentPath(mDatabases[DATABASE_EMAG], resourceId);
    }

    /**
     * @param pageId
     *            to get the index
     * @return the page index of the given pageId
     */
    public int getPageIndex(long pageId) {
        // Uses the DATABASE_EMAG slot. The overload below takes an explicit database instead.
        return MagazinDatabaseManager.getPageIndex(mDatabases[DATABASE_EMAG], pageId);
    }

    /**
     * @param emagDatabase
     *            the database to get the page index
     * @param pageId
     *            to get the index
     * @return the page index of the given pageId
     */
    public int getPageIndex(final SQLiteDatabase emagDatabase, final long pageId) {
        return MagazinDatabaseManager.getPageIndex(emagDatabase, pageId);
    }

    // ******************************************************************************************************************
    // ********************************************** SETTING METHODS *********************************************
    // ******************************************************************************************************************

    /**
     * Deletes a category based on its remote id.
     *
     * @param id
     *            of the category to be deleted.
     */
    public boolean deleteCategoryById(int id) {
        return InternalDatabaseManager.deleteCategoryById(mDatabases[DATABASE_INTERNAL], id);
    }

    /**
     * Deletes a SpecialInterest based on its remote id.
     *
     * @param specialInterestId
     *            of the SpecialInterest to be deleted.
     */
    public boolean deleteSpecialInterestById(long specialInterestId) {
        return InternalDatabaseManager.deleteSpecialInterestById(mDatabases[DATABASE_INTERNAL], specialInterestId);
    }

    // ******************************************************************************************************************
    // ********************************************** POI MANAGEMENT *****************************************
    // ******************************************************************************************************************

    /**
     * Returns all POI categories in a list.
     *
     * @return list with PoiCategory entities
     */
    public ArrayList<PoiCategory> getAllPoiCategories() {
        // POI queries use the DATABASE_POI slot, which holds a database only after
        // open(DATABASE_POI, path) found the file.
        return PoiDatabaseManager.getAllPoiCategories(mDatabases[DATABASE_POI]);
    }

    /**
     * Deletes a Subscription based on its remote id.
     *
     * @param productId
     *            of the Subscription to be deleted.
     */
    public boolean deleteSubscription(long productId) {
        return InternalDatabaseManager.deleteSubscription(mDatabases[DATABASE_INTERNAL], productId);
    }
    
    /**
     * Deletes an entry of category id of a purchased subscription by the corresponding category id and subscription id.
     *
     * @param categoryId category id of the item to be deleted
     * @param productId id of the subscription of the item to be deleted
     * @return true on success, false otherwise
     */
    public boolean deleteCategoryIdOfSubscription(long categoryId, long productId) {
        return InternalDatabaseManager.deleteCategoryIdOfSubscription(mDatabases[DATABASE_INTERNAL], categoryId,
                productId);
    }

    /**
     * Returns Properties in a sorted list.
     *
     * @return list with Property entities
     */
    public ArrayList<Property> getSortedProperties(final int orderBy, final Location currentLocation,
            final String salesType) {
        return PoiDatabaseManager.getSortedProperties(mDatabases[DATABASE_POI], orderBy, currentLocation, salesType);
    }

    /**
     *
     * @param id
     *            the remote id of the Property to load
     * @return the Property entity with the requested id
     */
    public Property getPropertyById(int id) {
        return PoiDatabaseManager.getPropertyById(mDatabases[DATABASE_POI], id);
    }

    /**
     *
     * @param id
     *            the remote id of the Property details to load
     * @return the Property details entity with the requested property remote id
     */
    public Property getPropertyDetailsById(int id) {
        return PoiDatabaseManager.getPropertyDetailsById(mDatabases[DATABASE_POI], id);
    }

    /**
     * Inserts or replaces the POI entry.
     *
     * @param poi
     *            Poi entity.
     */
    public void upsertPoi(Poi poi) {
        // POI bookkeeping, such as the entry, timestamp and status, lives in the internal
        // database, not in the POI database.
        InternalDatabaseManager.upsertPoi(mDatabases[DATABASE_INTERNAL], poi);
    }

    public long getPoiTimestamp() {
        return InternalDatabaseManager.getPoiTimestamp(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     * Retrieves the POI from the internal database.
     *
     * @return POI
     */
    public Poi getPoi() {
        return InternalDatabaseManager.getPoi(mDatabases[DATABASE_INTERNAL]);
    }

    public void updatePoiStatus(final int status) {
        InternalDatabaseManager.updatePoiStatus(mDatabases[DATABASE_INTERNAL], status);
    }

    public long upsertSpecialInterests(final SpecialInterests item) {
        return InternalDatabaseManager.upsertSpecialInterests(mDatabases[DATABASE_INTERNAL], item);
    }

    public ArrayList<SpecialInterests> getAllSpecialInterests() {
        return InternalDatabaseManager.getAllSpecialInterests(mDatabases[DATABASE_INTERNAL]);
    }

    // ******************************************************************************************************************
    // ********************************************** SUBSCRIPTION MANAGEMENT *******************************************
    // ******************************************************************************************************************

    /**
     * Updates the SubscriptionUserInfo entry of the subscription it belongs to.
     *
     * @param userInfo
     *            the SubscriptionUserInfo to be processed
     */
    public void updateUserInfoOfSubscription(SubscriptionUserInfo userInfo) {
        InternalDatabaseManager.updateUserInfoOfSubscription(mDatabases[DATABASE_INTERNAL], userInfo);
    }

    /**
     * Inserts a new SUBSCRIPTION entry. If there's already a record with the same product id, it will be overwritten.
     *
     * @param subscription
     *            the Subscription to be processed
     */
    public void upsertSubscription(Subscription subscription) {
        // A record with the same product id is overwritten rather than duplicated.
        InternalDatabaseManager.upsertSubscription(mDatabases[DATABASE_INTERNAL], subscription);
    }

    /**
     * Inserts a new entry that relates the category id with a subscription product id.
     *
     * @param categoryId the category id that the item belongs to
     * @param productId the product id of the subscription that the item belongs to
     */
    public void upsertCategoryIdOfSubscription(long categoryId, long productId) {
        InternalDatabaseManager.upsertCategoryIdOfSubscription(mDatabases[DATABASE_INTERNAL], categoryId, productId);
    }

    /**
     *
     * @return all subscriptions from the internal database
     */
    public ArrayList<Subscription> getAllSubscriptions() {
        return InternalDatabaseManager.getAllSubscriptions(mDatabases[DATABASE_INTERNAL]);
    }

    /**
     *
     * @return all category ids of a given subscription from the internal database
     */
    public ArrayList<Long> getAllCategoryIdsOfSubscription(long subscriptionId) {
        return InternalDatabaseManager.getAllCategoryIdsOfSubscription(mDatabases[DATABASE_INTERNAL], subscriptionId);
    }

    /**
     * @return all purchased subscriptions from the internal database
     */
    public ArrayList<Subscription> getPurchasedSubscriptions() {
        return InternalDatabaseManager.getPurchasedSubscriptions(mDatabases[DATABASE_INTERNAL]);
    }

    // ******************************************************************************************************************
    // ******************************************** Bookmark migration *************************************************
    // ******************************************************************************************************************
    public void migrateBookmarks() {
        InternalDatabaseManager.migrateBookmarks(mDatabases[DATABASE_INTERNAL]);
    }

    public String getAdvertTemplate(long emagID) {
        Emag emag = InternalDatabaseManager.getEmag(mDatabases[DATABASE_INTERNAL], emagID);
        // Returns an empty string when the emag is missing or its advert is disabled, so callers
        // cannot tell those two cases apart.
        return emag != null && emag.isAdvertEnabled ? emag.advert_template : "";
    }

    public boolean isAdvertEnabled(long emagID) {
        Emag emag = InternalDatabaseManager.getEmag(mDatabases[DATABASE_INTERNAL], emagID);
        // A missing emag counts as advert disabled.
        return emag != null ? emag.isAdvertEnabled : false;
    }

    public boolean hasCurrentEmagNewDatabase() {
        return MagazinDatabaseManager.hasCurrentEmagNewDatabase();
    }
}
