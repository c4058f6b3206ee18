/*
 * Keeps the app's local SQLite store of magazines (emag), bookmarks, categories, one poi row,
 * special-interest items and store subscriptions, extending SQLiteOpenHelper so the platform calls
 * onCreate for a new file and onUpgrade when the stored schema version is lower than the one given
 * to the constructor. onCreate builds the current schema and seeds one emag row with original_id
 * 1, which several list queries filter out again. The public static methods work on an already
 * opened SQLiteDatabase passed in by the caller; many catch and log exceptions and fall back to
 * null, -1, 0, false, "" or an empty collection. Methods that return a Cursor hand it to the
 * caller, who must close it. Bookmark removal pairs database rows with thumbnail files named after
 * the bookmark id, and the image and migration helpers read a per-magazine database through the
 * application's database adapter.
 */
package com.welderel.selrino.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.ViewImage;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.jsonentity.Subscription;
import com.welderel.selrino.android.jsonentity.SubscriptionUserInfo;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.Utils;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Schema owner and data-access helper for the internal database; the instance only serves the
 * SQLiteOpenHelper lifecycle, while all reads and writes are static and take the database handle
 * as a parameter.
 */
public class InternalDatabaseManager extends SQLiteOpenHelper {
    private static final String LOG_TAG = "InternalDatabaseManager";
    /**
     * File name used by the one-argument constructor; the platform resolves it inside the app's
     * private database directory.
     */
    private static final String DATABASE_NAME = "selrino_internal.db";
    /**
     * Schema version the helper opens with; raising it makes the platform call onUpgrade with the
     * stored version, so every bump needs a matching block there, and the tables built in onCreate
     * must equal what the upgrade chain produces.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Opens the default file at the current schema version; no database is created or opened until
     * a caller asks the helper for a readable or writable database.
     */
    public InternalDatabaseManager(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets the caller pick the file name and schema version; onUpgrade then runs from whatever
     * version the file stores up to the one given here.
     */
    public InternalDatabaseManager(Context ctx, String databaseName, int version) {
        super(ctx, databaseName, null, version);
    }

    /**
     * Builds the emag table with every column the current schema has and then seeds the help row;
     * the same columns must be listed in insertEmag, read in getEmag and written in updateEmag, or
     * those calls fail with unknown-column errors or silently skip data.
     */
    private void createEmagTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1000);

        // Rows are looked up by original_id, not by the autoincrement id, so the primary key here
        // is only an internal row number; boolean flags are stored as INTEGER(1) with 0 or 1,
        // while purchased holds text such as "Yes" or "No".
        builder.append("CREATE TABLE IF NOT EXISTS \"").append("emag")
                .append("\" (").append("id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("original_id").append(" INTEGER NOT NULL, ")
                .append("uri").append(" VARCHAR(255), ")
                .append("preview_uri").append(" VARCHAR(255), ")
                .append("emag_root").append(" VARCHAR(255), ")
                .append("title_name")
                .append(" VARCHAR(255) NOT NULL, ")
                .append("issue_name")
                .append(" VARCHAR(255) NOT NULL, ")
                .append("publisher_name")
                .append(" VARCHAR(255) NOT NULL, ")
                .append("release_date")
                .append(" DATE NOT NULL, ").append("cover_url")
                .append(" VARCHAR(255) NOT NULL, ")
                .append("content_html")
                .append(" VARCHAR(255), ")
                .append("preview_html")
                .append(" VARCHAR(255), ")
                .append("last_opened_page_number")
                .append(" INTEGER, ").append("price_value")
                .append(" VARCHAR(16), ").append("price_currency")
                .append(" VARCHAR(5), ").append("purchased")
                .append(" VARCHAR(10) DEFAULT 0 NOT NULL, ")
                .append("purchase_url")
                .append(" VARCHAR(255), ")
                .append("category_id").append(" INTEGER, ")
                .append("version").append(" VARCHAR(8), ")
                .append("authorize_url").append(" VARCHAR(255), ")
                .append("token").append(" VARCHAR(255), ")
                .append("archived")
                .append(" INTEGER(1) DEFAULT 0 NOT NULL, ")
                .append("is_from_profile_url")
                .append(" INTEGER(1) DEFAULT 0 NOT NULL, ")
                .append("is_from_archive_url")
                .append(" INTEGER(1) DEFAULT 0 NOT NULL, ")
                .append("is_advert_enabled")
                .append(" INTEGER(1) DEFAULT 0 NOT NULL, ")
                .append("advert_template")
                .append(" VARCHAR(255), ").append("file_size")
                .append(" INTEGER NOT NULL, ")
                .append("google_product_id")
                .append(" VARCHAR(30), ")
                .append("amazon_product_id")
                .append(" VARCHAR(30)").append(");");
        // IF NOT EXISTS keeps this harmless if the table is already present, but the seed insert
        // below still runs every time this method is called.
        db.execSQL(builder.toString());

        // Seeds the row only after the table exists; insertHelpEmag writes through insertEmag,
        // which needs every column created above.
        insertHelpEmag(db);
    }

    /**
     * Creates the row with original_id 1 that getAllEmagsByCategory, getPurchasedEmags and
     * getArchivedEmags exclude with "original_id != 1" and getAllEmags excludes with its "> 16"
     * filter.
     */
    private void insertHelpEmag(SQLiteDatabase db) {
        Emag e = new Emag();
        e.original_id = 1;
        e.previewUri = "";
        e.titleName = "";
        // Stores the release date as seconds since the epoch in text form, so it sorts together
        // with other rows in the release_date DESC queries as a string.
        e.releaseDate = String.valueOf(System.currentTimeMillis() / 1000);
        e.coverUrl = "";
        e.contentHtml = "";
        e.lastOpenedPageNumber = 0;
        e.price_value = 0;
        e.price_currency = "EUR";
        // Marks the row as purchased with the same "Yes" text that getPurchasedEmags filters on,
        // although that query drops this row again by its original_id.
        e.purchased = "Yes";
        e.purchase_url = "";
        e.category_id = 0;
        e.version = "1.0";
        e.authorizeUrl = "";
        e.emagToken = "";
        e.isFromProfileUrl = false;
        e.isFromArchiveUrl = false;
        e.isAdvertEnabled = false;
        e.advert_template = "";
        // Written into the NOT NULL file_size column; insertEmag binds it as text and the INTEGER
        // column affinity turns it back into a number.
        e.fileSize = 1884696;
        e.googleProductId = "";
        e.amazonProductId = "";
        insertEmag(db, e);
    }

    /**
     * Bookmarks refer to a magazine through emag_id, which holds the magazine's original_id, not
     * the emag table's row id; page_number, article_id, ref_html and thumbnail are legacy columns
     * that current writers fill with fixed defaults.
     */
    private void createBookmarkTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1000);

        builder.append("CREATE TABLE IF NOT EXISTS \"").append("bookmark")
                .append("\" (").append("id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("emag_id")
                .append(" INTEGER NOT NULL, ")
                .append("timestamp").append(" INTEGER, ")
                .append("page_id").append(" INTEGER, ")
                .append("page_number")
                .append(" INTEGER NOT NULL, ")
                .append("article_id").append(" INTEGER, ")
                .append("resource_id").append(" INTEGER, ")
                .append("resource_type").append(" INTEGER, ")
                .append("source_type").append(" INTEGER, ")
                .append("content_path")
                .append(" VARCHAR(255), ")
                .append("ref_html")
                .append(" VARCHAR(255) NOT NULL, ")
                .append("thumbnail")
                .append(" VARCHAR(255)").append(");");
        db.execSQL(builder.toString());
    }

    /**
     * One-table store for the poi record; upsertPoi and the poi getters treat the table as holding
     * at most one row and never filter by id.
     */
    private void createPoiTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1000);

        builder.append("CREATE TABLE IF NOT EXISTS \"").append("poi")
                .append("\" (").append("id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("uri").append(" VARCHAR(255), ")
                .append("timestamp").append(" INTEGER, ")
                .append("status").append(" INTEGER ").append(
                ");");
        db.execSQL(builder.toString());
    }

    /**
     * Categories are inserted with the server's id as primary key (see insertCategory), so id here
     * is not generated for normal inserts; weight orders them in getSortedCategories.
     */
    private void createCategoryTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1000);

        builder.append("CREATE TABLE IF NOT EXISTS \"").append("category")
                .append("\" (").append("id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("name").append(" VARCHAR(255) NOT NULL, ")
                .append("cover_url")
                .append(" VARCHAR(255) NOT NULL, ").append("weight")
                .append(" INTEGER ").append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Uses a generated internal_id as primary key and keeps the server's identifier in the
     * separate id column, which upserts and deletes match on; id is not unique by constraint, only
     * by how upsertSpecialInterests checks before inserting.
     */
    private void createSpecialInterestsTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        // The missing capacity argument only changes the builder's starting buffer, not the
        // resulting SQL.
        builder.append("CREATE TABLE IF NOT EXISTS \"").append("specialinterests").append("\" (")
                .append("internal_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("id").append(" INTEGER NOT NULL, ")
                .append("name").append(" VARCHAR(255) NOT NULL, ")
                .append("icon_uri").append(" VARCHAR(255) NOT NULL, ")
                .append("action").append(" INTEGER NOT NULL, ")
                .append("uri").append(" VARCHAR(255) NOT NULL ").append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Like specialinterests, the store's subscription id lives in the plain id column, not in the
     * primary key; expiration_date, price and purchase_state are NOT NULL, which is why
     * upsertSubscription supplies defaults for the purchase fields on insert.
     */
    private void createSubscriptionTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE IF NOT EXISTS \"").append("subscriptions").append("\" (")
                .append("internal_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("id").append(" INTEGER NOT NULL, ")
                .append("google_product_id").append(" VARCHAR(255), ")
                .append("amazon_product_id").append(" VARCHAR(255), ")
                .append("title").append(" VARCHAR(255), ")
                .append("purchase_token").append(" VARCHAR(255), ")
                .append("duration_unit").append(" VARCHAR(255), ")
                .append("expiration_date").append(" DATE NOT NULL, ")
                .append("price").append(" INTEGER NOT NULL, ")
                .append("currency").append(" VARCHAR(10), ")
                .append("purchase_state").append(" INTEGER NOT NULL").append(");");
        // Executes the table definition before the link table is created, so both exist after one
        // call whether it comes from onCreate or the version 14 upgrade step.
        db.execSQL(builder.toString());

        // Subscriptions and categories are many-to-many, so the link table is always created
        // together with the subscriptions table.
        createCategoryIdsOfSubscriptionTable(db);
    }

    /**
     * Link table between subscriptions and categories: id holds a subscription id and category_id
     * a category id, one row per pair, as written by upsertCategoryIdOfSubscription.
     */
    private void createCategoryIdsOfSubscriptionTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE IF NOT EXISTS \"").append("category_ids_table").append("\" (")
                .append("internal_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("category_id").append(" INTEGER NOT NULL, ")
                .append("id").append(" INTEGER NOT NULL")
                .append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Runs only when the database file does not exist yet and builds the full current schema in
     * one go, so a fresh install never passes through onUpgrade; order matters only in that the
     * emag table is seeded as part of its own creation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createEmagTable(db);
        createBookmarkTable(db);
        createCategoryTable(db);
        createPoiTable(db);
        createSpecialInterestsTable(db);
        createSubscriptionTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Applies the schema changes version by version; each block runs when the starting version is
     * below its target, so a file at version 5 runs the blocks for 6 through 14 in order, and the
     * increments only keep the logged version in step. New blocks must go at the end and must not
     * depend on onCreate having run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + "!");

        // Columns added by ALTER TABLE get NULL in existing rows because no default is given here,
        // while onCreate's definition gives purchased a default of 0.
        if (oldVersion < 2) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE emag ADD COLUMN purchased VARCHAR(10)");
            db.execSQL("ALTER TABLE emag ADD COLUMN purchase_url VARCHAR(255)");
            oldVersion++;
        }

        if (oldVersion < 3) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE emag ADD COLUMN category_id INTEGER");
            // The category table did not exist before this step, so it is created with
            // createCategoryTable, which already includes the weight column added in step 6; that
            // later ALTER would then fail on an existing column if both ran, so this relies on
            // createCategoryTable's IF NOT EXISTS and the order of steps as they stand.
            createCategoryTable(db);
            oldVersion++;
        }

        if (oldVersion < 4) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            // The default fills the version column of all rows that already exist with '0.9', so
            // old magazines get a non-null version without a data copy.
            db.execSQL("ALTER TABLE emag ADD COLUMN version VARCHAR(8) DEFAULT '0.9'");
            oldVersion++;
        }

        if (oldVersion < 5) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            // The poi table first appears at this version; createPoiTable uses IF NOT EXISTS so
            // the step can run on a file that somehow already has it.
            createPoiTable(db);
            oldVersion++;
        }

        if (oldVersion < 6) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            // Existing categories get weight 0, so getSortedCategories then orders them by id
            // among equal weights.
            db.execSQL("ALTER TABLE category ADD COLUMN weight INTEGER DEFAULT 0");
            oldVersion++;
        }

        if (oldVersion < 7) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            createSpecialInterestsTable(db);
            oldVersion++;
        }

        if (oldVersion < 8) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE bookmark ADD COLUMN thumbnail VARCHAR(255)");
            oldVersion++;
        }

        // SQLite cannot drop or change columns with ALTER TABLE, so the bookmark table is rebuilt:
        // create a new table, copy the wanted columns, drop the old table and rename the new one;
        // any column of the old table not listed in the copy is discarded.
        if (oldVersion < 9) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            // The four statements run in one transaction so a failure part way rolls back to the
            // old bookmark table instead of leaving both tables or none; endTransaction commits
            // only if setTransactionSuccessful was reached.
            db.beginTransaction();
            try {
                String TABLE_TMP = "bookmark_tmp";
                StringBuilder stringBuilder = new StringBuilder();

                // Plain CREATE TABLE without IF NOT EXISTS, so a leftover bookmark_tmp table from
                // an earlier run makes this step throw and roll back.
                stringBuilder.append("CREATE TABLE \"").append(TABLE_TMP).append("\" (");
                stringBuilder.append("id")
                        .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                stringBuilder.append("emag_id")
                        .append(" INTEGER NOT NULL, ");
                stringBuilder.append("page_number")
                        .append(" INTEGER NOT NULL, ");
                stringBuilder.append("article_id")
                        .append(" INTEGER, ");
                stringBuilder.append("resource_id")
                        .append(" INTEGER, ");
                stringBuilder.append("resource_type")
                        .append(" INTEGER, ");
                stringBuilder.append("source_type")
                        .append(" INTEGER, ");
                stringBuilder.append("content_path")
                        .append(" VARCHAR(255), ");
                stringBuilder.append("ref_html")
                        .append(" VARCHAR(255) NOT NULL, ");
                stringBuilder.append("thumbnail")
                        .append(" VARCHAR(255)");
                stringBuilder.append(");");
                db.execSQL(stringBuilder.toString());

                stringBuilder = new StringBuilder();
                // Copies the id column along with the data so bookmark ids, and the thumbnail
                // files named after them, stay valid after the rebuild.
                stringBuilder.append("INSERT INTO ").append(TABLE_TMP);
                stringBuilder.append("(");
                stringBuilder.append("article_id")
                        .append(", ");
                stringBuilder.append("content_path")
                        .append(", ");
                stringBuilder.append("emag_id").append(", ");
                stringBuilder.append("id").append(", ");
                stringBuilder.append("page_number")
                        .append(", ");
                stringBuilder.append("ref_html").append(", ");
                stringBuilder.append("resource_id")
                        .append(", ");
                stringBuilder.append("resource_type")
                        .append(", ");
                stringBuilder.append("source_type")
                        .append(", ");
                stringBuilder.append("thumbnail");
                stringBuilder.append(")");
                stringBuilder.append(" SELECT ");
                stringBuilder.append("article_id")
                        .append(", ");
                stringBuilder.append("content_path")
                        .append(", ");
                stringBuilder.append("emag_id").append(", ");
                stringBuilder.append("id").append(", ");
                stringBuilder.append("page_number")
                        .append(", ");
                stringBuilder.append("ref_html").append(", ");
                stringBuilder.append("resource_id")
                        .append(", ");
                stringBuilder.append("resource_type")
                        .append(", ");
                stringBuilder.append("source_type")
                        .append(", ");
                stringBuilder.append("thumbnail");
                stringBuilder.append(" FROM ").append("bookmark");
                db.execSQL(stringBuilder.toString());

                // The old table is dropped only after the copy succeeded inside the same
                // transaction.
                db.execSQL("DROP TABLE bookmark");

                // Renaming gives the copy the name every other method queries, so nothing else
                // needs to know about the temporary table.
                db.execSQL("ALTER TABLE " + TABLE_TMP + " RENAME TO bookmark");

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            oldVersion++;
        }

        // These two columns are added after the rebuild so they appear in the rebuilt table;
        // existing rows get NULL here, which migrateBookmarks later reads as a page id of 0.
        if (oldVersion < 10) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE bookmark ADD COLUMN page_id INTEGER");
            db.execSQL("ALTER TABLE bookmark ADD COLUMN timestamp INTEGER");
            oldVersion++;
        }

        if (oldVersion < 11) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE emag ADD COLUMN authorize_url VARCHAR(255)");
            db.execSQL("ALTER TABLE emag ADD COLUMN token VARCHAR(255)");
            // SQLite only allows adding a NOT NULL column when a non-null default is given, which
            // is why each of these flags carries DEFAULT 0.
            db.execSQL("ALTER TABLE emag ADD COLUMN archived INTEGER(1) DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE emag ADD COLUMN is_from_profile_url INTEGER(1) DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE emag ADD COLUMN is_from_archive_url INTEGER(1) DEFAULT 0 NOT NULL");
            oldVersion++;
        }

        if (oldVersion < 12) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE emag ADD COLUMN is_advert_enabled INTEGER(1) DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE emag ADD COLUMN advert_template VARCHAR(255)");
            oldVersion++;
        }

        if (oldVersion < 13) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            // Existing magazines get a file size of 0 through the default, while new rows always
            // supply one through insertEmag.
            db.execSQL("ALTER TABLE emag ADD COLUMN file_size INTEGER DEFAULT 0");
        }

        if (oldVersion < 14) {
            Log.w(LOG_TAG, "Upgrading from " + oldVersion);
            db.execSQL("ALTER TABLE emag ADD COLUMN google_product_id VARCHAR(30)");
            db.execSQL("ALTER TABLE emag ADD COLUMN amazon_product_id VARCHAR(30)");
            // Creates both the subscriptions table and its category link table in this step,
            // through the same helper onCreate uses.
            createSubscriptionTable(db);
        }
    }

    /**
     * Inserts a EMAG record into the database.
     *
     * @param db
     * @param emagTO
     * @return always -1.
     */
    public static long insertEmag(SQLiteDatabase db, Emag emagTO) {
        // Binds every value through placeholders so text fields need no escaping; any exception is
        // logged here and not rethrown, so a failed insert is visible only in the log.
        try {
            StringBuilder builder = new StringBuilder(1000);

            // The column list and the argument array below are matched by position: 28 columns, 28
            // placeholders and 28 values, so adding a column means adding it in all three places
            // in the same order.
            builder.append("INSERT INTO ").append("emag").append("(")
                    .append("purchase_url")
                    .append(", ")
                    .append("last_opened_page_number")
                    .append(", ")
                    .append("cover_url")
                    .append(", ")
                    .append("original_id")
                    .append(", ")
                    .append("price_currency")
                    .append(", ")
                    .append("preview_uri")
                    .append(", ")
                    .append("price_value")
                    .append(", ")
                    .append("issue_name")
                    .append(", ")
                    .append("uri")
                    .append(", ")
                    .append("purchased")
                    .append(", ")
                    .append("content_html")
                    .append(", ")
                    .append("emag_root")
                    .append(", ")
                    .append("publisher_name")
                    .append(", ")
                    .append("release_date")
                    .append(", ")
                    .append("preview_html")
                    .append(", ")
                    .append("title_name")
                    .append(", ")
                    .append("category_id")
                    .append(", ")
                    .append("version")
                    .append(", ")
                    .append("authorize_url")
                    .append(", ")
                    .append("token")
                    .append(", ")
                    .append("archived")
                    .append(", ")
                    .append("is_from_profile_url")
                    .append(", ")
                    .append("is_from_archive_url")
                    .append(", ")
                    .append("is_advert_enabled")
                    .append(", ")
                    .append("advert_template")
                    .append(", ")
                    .append("file_size")
                    .append(", ")
                    .append("google_product_id")
                    .append(", ")
                    .append("amazon_product_id")
                    .append(")")
                    .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // The empty strings fill issue_name, uri, emag_root, publisher_name and preview_html
            // by position; booleans are bound as "1" or "0" and numbers as text, which the INTEGER
            // column affinity converts back to integers.
            db.execSQL(builder.toString(), new String[]{
                    emagTO.purchase_url,
                    String.valueOf(emagTO.lastOpenedPageNumber),
                    emagTO.coverUrl,
                    String.valueOf(emagTO.original_id),
                    emagTO.price_currency,
                    emagTO.previewUri,
                    String.valueOf(emagTO.price_value), "", "",
                    emagTO.purchased,
                    emagTO.contentHtml, "", "",
                    emagTO.releaseDate,
                    "",
                    emagTO.titleName, String.valueOf(emagTO.category_id),
                    emagTO.version, emagTO.authorizeUrl, emagTO.emagToken, String.valueOf(emagTO.archived ? 1 : 0),
                    String.valueOf(emagTO.isFromProfileUrl ? 1 : 0), String.valueOf(emagTO.isFromArchiveUrl ? 1 : 0),
                    String.valueOf(emagTO.isAdvertEnabled ? 1 : 0), emagTO.advert_template, String.valueOf(emagTO.fileSize),
                    emagTO.googleProductId, emagTO.amazonProductId
            });
        } catch (Exception ex) {
            // Only the original_id is logged, so the message identifies the magazine without
            // dumping its other fields.
            Log.e(LOG_TAG, "Couldn't insert emag with original id of " + emagTO.original_id, ex);
        }

        return -1;
    }

    /**
     * Returns the Emag object defined by the original_id (NOT ID).
     *
     * @param db
     * @param originalId
     * @return a cursor object. After all of the fetched data has been processed the cursor needs to
     *         be closed by the caller.
     */
    public static Cursor getEmagCursor(SQLiteDatabase db, long originalId) {
        // The id is a long concatenated into the selection, so only digits and a sign can reach
        // the SQL text.
        String query = "original_id = " + originalId;
        // An empty column array makes the query select every column, the same as passing null.
        return db.query("emag", new String[] {}, query, null, null, null,
                null);
    }

    /**
     * Returns the magazine whose original_id matches, built from the first matching row, or null
     * when no row matches or reading fails; the cursor is closed here in every case.
     */
    public static Emag getEmag(SQLiteDatabase db, long originalId) {
        Emag emag = null;

        String query = "original_id = " + originalId;
        Cursor cursor = null;

        try {
            // Selects all columns, so a column missing from an old, not yet upgraded schema makes
            // getColumnIndex return -1 and the read below throw, which the catch turns into null.
            cursor = db.query("emag", new String[] {}, query, null, null,
                    null, null);
            // Only the first row is read; original_id has no unique constraint, so duplicate rows
            // would be ignored past the first.
            if (cursor.moveToFirst()) {
                emag = new Emag();
                emag.original_id = originalId;
                emag.previewUri = cursor.getString(cursor
                        .getColumnIndex("preview_uri"));
                emag.titleName = cursor.getString(cursor
                        .getColumnIndex("title_name"));
                emag.releaseDate = cursor.getString(cursor
                        .getColumnIndex("release_date"));
                emag.coverUrl = cursor.getString(cursor
                        .getColumnIndex("cover_url"));
                emag.lastOpenedPageNumber = cursor
                        .getInt(cursor
                                .getColumnIndex("last_opened_page_number"));
                emag.price_value = cursor.getInt(cursor
                        .getColumnIndex("price_value"));
                emag.price_currency = cursor.getString(cursor
                        .getColumnIndex("price_currency"));
                emag.purchased = cursor.getString(cursor
                        .getColumnIndex("purchased"));
                emag.purchase_url = cursor.getString(cursor
                        .getColumnIndex("purchase_url"));
                emag.contentHtml = cursor.getString(cursor
                        .getColumnIndex("content_html"));
                emag.category_id = cursor.getInt(cursor
                        .getColumnIndex("category_id"));
                emag.version = cursor.getString(cursor
                        .getColumnIndex("version"));
                emag.authorizeUrl = cursor.getString(cursor
                        .getColumnIndex("authorize_url"));
                emag.emagToken = cursor.getString(cursor
                        .getColumnIndex("token"));
                // Flags are true only for the stored value 1; NULL or any other number reads as
                // false.
                emag.archived = cursor.getInt(cursor
                        .getColumnIndex("archived")) == 1;
                emag.isFromProfileUrl = cursor.getInt(cursor
                        .getColumnIndex("is_from_profile_url")) == 1;
                emag.isFromArchiveUrl = cursor.getInt(cursor
                        .getColumnIndex("is_from_archive_url")) == 1;
                emag.isAdvertEnabled = cursor.getInt(cursor
                        .getColumnIndex("is_advert_enabled")) == 1;
                emag.advert_template = cursor.getString(cursor
                        .getColumnIndex("advert_template"));
                emag.fileSize = cursor.getLong(cursor
                        .getColumnIndex("file_size"));
                emag.googleProductId = cursor.getString(cursor
                        .getColumnIndex("google_product_id"));
                emag.amazonProductId = cursor.getString(cursor
                        .getColumnIndex("amazon_product_id"));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            // Resets the partly filled object so callers never receive an Emag with some fields
            // missing.
            emag = null;
        } finally {
            closeCursor(cursor);
        }

        return emag;
    }

    /**
     * Returns the category with the given primary key or null when it is missing or the read
     * fails; the cursor is closed in the finally block either way.
     */
    public static Category getCategory(SQLiteDatabase db, long id) {
        Category category = null;

        String query = "id = " + id;
        Cursor cursor = null;

        try {
            // A null column list selects every column, unlike the id-only projections used by the
            // existence checks.
            cursor = db.query("category", null, query, null, null, null,
                    null);
            if (cursor.moveToFirst()) {
                category = new Category();
                category.id = cursor.getInt(cursor
                        .getColumnIndex("id"));
                category.name = cursor.getString(cursor
                        .getColumnIndex("name"));
                category.cover_url = cursor.getString(cursor
                        .getColumnIndex("cover_url"));
                category.weight = cursor.getInt(cursor
                        .getColumnIndex("weight"));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            category = null;
        } finally {
            closeCursor(cursor);
        }

        return category;
    }

    /**
     * Updates the Emag object defined by originalId.
     *
     * @param db
     * @param emagTO
     * @return the amount of updated rows (should be 1)
     */
    public static long updateEmag(SQLiteDatabase db, Emag emagTO) {
        // Starts at -1 so a thrown exception is distinguishable from an update that matched no
        // rows, which returns 0.
        long result = -1;

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("title_name", emagTO.titleName);
            // These text columns are overwritten with empty strings on every update, matching what
            // insertEmag writes into them.
            contentValues.put("uri", "");
            contentValues.put("preview_uri", emagTO.previewUri);
            contentValues.put("issue_name", "");
            contentValues.put("publisher_name", "");
            contentValues.put("release_date",
                    emagTO.releaseDate);
            contentValues.put("cover_url", emagTO.coverUrl);
            contentValues.put("last_opened_page_number",
                    emagTO.lastOpenedPageNumber);
            contentValues
                    .put("price_value", emagTO.price_value);
            contentValues.put("price_currency",
                    emagTO.price_currency);
            contentValues.put("purchased", emagTO.purchased);
            contentValues.put("purchase_url",
                    emagTO.purchase_url);
            contentValues.put("content_html",
                    emagTO.contentHtml);
            contentValues.put("preview_html", "");
            contentValues.put("emag_root", "");
            contentValues.put("category_id", emagTO.category_id);
            contentValues.put("version", emagTO.version);
            contentValues.put("authorize_url", emagTO.authorizeUrl);
            contentValues.put("token", emagTO.emagToken);
            // Flags are passed as "1" or "0" strings; the INTEGER column affinity stores them as
            // numbers, so getEmag's comparison with 1 still works.
            contentValues.put("archived", emagTO.archived ? "1" : "0");
            contentValues.put("is_from_profile_url", emagTO.isFromProfileUrl ? "1" : "0");
            contentValues.put("is_from_archive_url", emagTO.isFromArchiveUrl ? "1" : "0");
            contentValues.put("is_advert_enabled", emagTO.isAdvertEnabled ? "1" : "0");
            contentValues.put("advert_template", emagTO.advert_template);
            contentValues.put("file_size", emagTO.fileSize);
            contentValues.put("google_product_id", emagTO.googleProductId);
            contentValues.put("amazon_product_id", emagTO.amazonProductId);

            // updating row
            result = db.update("emag", contentValues,
                    "original_id=?",
                    new String[] {
                        String.valueOf(emagTO.original_id)
                    });

        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }
        // Holds the number of rows whose original_id matched, so 0 means the magazine is not
        // stored and more than 1 means duplicate original_id rows were all changed.
        return result;
    }

    /**
     * Checks if an emag is already available in the database.
     *
     * @param db
     * @param emagId
     * @return
     */
    public static boolean emagExists(SQLiteDatabase db, long emagId) {
        boolean result = false;

        String query = "original_id = " + emagId;
        Cursor cursor = null;

        try {
            // Projects only the id column because the method needs nothing but whether a row
            // exists.
            cursor = db.query("emag",
                    new String[] {
                        "id"
                    }, query, null, null, null,
                    null);

            // moveToFirst returns false on an empty result, so the answer is true only when at
            // least one row matches; a failing query leaves the result false.
            result = cursor.moveToFirst();
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Same existence check as emagExists, but against the category primary key.
     */
    public static boolean categoryExists(SQLiteDatabase db, long id) {
        boolean result = false;

        String query = "id = " + id;
        Cursor cursor = null;

        try {
            cursor = db.query("category",
                    new String[] {
                            "id"
                    }, query, null, null, null,
                    null);

            result = cursor.moveToFirst();
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Retrieves all entries of the emag table with an original id above 16.
     *
     * @param db
     * @return a cursor object. After all of the fetched data has been processed the cursor needs to
     *         be closed via {@link #closeCursor(Cursor)}
     */
    public static Cursor getAllEmags(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            String query = "original_id"
                    + " > ? ";
            // Rows with original_id of 16 or less, including the help row with original_id 1, are
            // left out; the result is ordered newest release_date first.
            String args[] = new String[] {String.valueOf(16)};
            cursor = db.query("emag", null, query, args, null,
                    null, "release_date" + " DESC");
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            // If the query throws, the cursor is still null, so this close does nothing and the
            // method returns null; callers must check for null before iterating.
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Returns a list with amazon ids of subscription product that are available.
     */
    public static Set<String> getAmazonSubscriptionProductIds(SQLiteDatabase db) {
        Cursor cursor = null;
        Set<String> amazonProductIds = new HashSet<String>();

        try {
            // In SQL, NULL != '' is not true, so rows whose amazon_product_id is NULL are excluded
            // along with empty ones.
            String query = "amazon_product_id" + " != ?";
            String args[]= new String[] { "" };
            cursor = db.query(
                    "subscriptions",
                    new String[] { "amazon_product_id" },
                    query, args, null, null, null);
            // Collecting into a HashSet drops duplicate ids, so two subscriptions sharing a
            // product id yield one entry.
            while (cursor.moveToNext()) {
                amazonProductIds.add(cursor.getString(cursor
                        .getColumnIndex("amazon_product_id")));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return amazonProductIds;
    }

    /**
     * Returns the amazon id of the product of the magazine with the given id.
     */
    public static String getAmazonProductId(SQLiteDatabase db, long emagId) {
        Cursor cursor = null;

        try {
            // Matches only when the magazine exists and its Amazon id is neither empty nor NULL.
            String query = "amazon_product_id" + " != ? "
                    + "AND " + "original_id" + " = ?";
            String args[]= new String[] { "", String.valueOf(emagId) };
            cursor = db.query(
                    "emag",
                    new String[] { "amazon_product_id" },
                    query, args, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(cursor
                        .getColumnIndex("amazon_product_id"));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        // Reached when no row matched or reading failed, so callers cannot tell a missing magazine
        // from one without an Amazon id; the finally block still closes the cursor after an early
        // return.
        return "";
    }

    /**
     * Retrieves all entries of the emag table that belong to the given category.
     */
    public static Cursor getAllEmagsByCategory(SQLiteDatabase db, long categoryId) {
        Cursor cursor = null;

        try {
            String query = "original_id" + " != ? "
                    + "AND " + "category_id" + " = ?";
            // Excludes the help row with original_id 1; categoryId is bound as text, which SQLite
            // compares with the INTEGER column after affinity conversion.
            String args[]= new String[] { String.valueOf(1), String.valueOf(categoryId) };
            cursor = db.query("emag", null, query, args, null,
                    null, "release_date" + " DESC");
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Returns a list of all categories available.
     */
    public static Cursor getAllCategories(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // Returns categories in whatever order SQLite produces; use getSortedCategories when
            // the display order matters.
            cursor = db.query("category", null, null, null, null, null, null);
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Orders by weight ascending and breaks ties by id, so categories with weights 2, 0, 0 and ids
     * 7, 9, 3 come out as 3, 9, 7; returns null if the query throws.
     */
    public static Cursor getSortedCategories(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("category", null, null, null, null, null, "weight" + " ASC, " + "id" + " ASC");
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Retrieves all the images for an emag based on the originalId of the emag.
     *
     * @param dbEmag
     *            the emag database
     * @param originalId
     *            the original Id of the emag to retrieve images for
     * @return the images with their full paths
     */
    public static ArrayList<ViewImage> getImagesForImageBoardByEmagId (SQLiteDatabase dbInternal, SQLiteDatabase dbEmag, long originalId) {
        // The path root depends on what FileHelper.isEmagDownloaded reports for the magazine: true
        // inserts "preview/" before the id, giving "content/preview/<id>", otherwise
        // "content/<id>", before FileHelper.getFullPath expands it.
        String emagFilesRoot = FileHelper.getFullPath("content/" + (FileHelper.isEmagDownloaded(originalId, true) ? "preview/" : "") + originalId);
        Cursor cursorResources = MagazinDatabaseManager.getAllResourcesOfImageType(dbEmag);
        ArrayList<ViewImage> imageList = new ArrayList<ViewImage>();
        // A null cursor from the magazine database leaves the loop at once, so the method returns
        // an empty list instead of throwing.
        while (cursorResources != null && cursorResources.moveToNext()) {
            ViewImage image = new ViewImage();
            image.mResourceId = cursorResources.getInt(cursorResources
                    .getColumnIndex("id"));
            image.mPageId = cursorResources
                    .getInt(cursorResources
                            .getColumnIndex("page_id"));

            // The page index is looked up per image through the application's database adapter,
            // which is a separate query for every resource row.
            image.mPageIndex = SelriNoApplication.getDatabaseAdapter().getPageIndex(image.mPageId);

            if (cursorResources.getString(cursorResources
                    .getColumnIndex("content")) != null
                    && !cursorResources
                    .getString(
                            cursorResources
                                    .getColumnIndex("content"))
                    .equals("")) {
                // the resource has its own content path
                image.mImagePath = emagFilesRoot
                        + cursorResources.getString(cursorResources
                        .getColumnIndex("content"));
            } else {
                // Resources without their own content get a generated image path; for example
                // resource 42 with empty content maps to the root followed by "generated/42.png",
                // the root and the content string being joined with no separator added here.
                image.mImagePath = emagFilesRoot + "generated/" + image.mResourceId
                        + ".png";
            }

            imageList.add(image);
        }
        // The cursor is closed only after the loop finishes; an exception while reading a row
        // propagates without closing it.
        closeCursor(cursorResources);
        return imageList;
    }

    /**
     * Retrieves all the images for an emag based on the originalId of the emag and a resource.
     *
     * @param dbEmag
     *            the emag database
     * @param originalId
     *            the original Id of the emag to retrieve images for
     * @param resourceId
     *            the Id of the resource
     * @return the images with their full paths
     */
    public static ArrayList<ViewImage> getImagesResource (SQLiteDatabase dbInternal, SQLiteDatabase dbEmag, long originalId, long resourceId) {
        // Same path root rule as getImagesForImageBoardByEmagId: "preview/" is inserted when
        // FileHelper.isEmagDownloaded returns true.
        String emagFilesRoot = FileHelper.getFullPath("content/" + (FileHelper.isEmagDownloaded(originalId, true) ? "preview/" : "") + originalId);
        // Fetches only the given resource, so the list normally holds at most the rows returned
        // for that one resource id, built with the same path rules as the board variant.
        Cursor cursorResources = MagazinDatabaseManager.getImageResource(dbEmag, resourceId);
        ArrayList<ViewImage> imageList = new ArrayList<ViewImage>();
        while (cursorResources != null && cursorResources.moveToNext()) {
            ViewImage image = new ViewImage();
            image.mResourceId = cursorResources.getInt(cursorResources
                    .getColumnIndex("id"));
            image.mPageId = cursorResources
                    .getInt(cursorResources
                            .getColumnIndex("page_id"));

            image.mPageIndex = SelriNoApplication.getDatabaseAdapter().getPageIndex(image.mPageId);

            if (cursorResources.getString(cursorResources
                    .getColumnIndex("content")) != null
                    && !cursorResources
                    .getString(
                            cursorResources
                                    .getColumnIndex("content"))
                    .equals("")) {
                // the resource has its own content path
                image.mImagePath = emagFilesRoot
                        + cursorResources.getString(cursorResources
                        .getColumnIndex("content"));
            } else {
                image.mImagePath = emagFilesRoot + "generated/" + image.mResourceId
                        + ".png";
            }

            imageList.add(image);
        }
        closeCursor(cursorResources);
        return imageList;
    }

    /**
     * Gets the last opened page number.
     *
     * @param db
     * @param emagId
     * @return the last opened page number
     */
    public static int getLastOpenedPage(SQLiteDatabase db, long emagId) {
        // Defaults to 0, which is also returned when the magazine is missing or the read fails, so
        // page 0 doubles as "unknown".
        int result = 0;

        String query = "original_id = " + emagId;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "emag",
                    new String[] {
                        "last_opened_page_number"
                    },
                    query,
                    null,
                    null,
                    null,
                    null);

            // The null check guards moveToFirst; a NULL column value reads as 0 through getInt.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor
                        .getColumnIndex("last_opened_page_number"));
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Sets the last opened page number of the emag defined by originalId.
     *
     * @param db
     * @param originalId
     * @param value
     * @return the amount of updated rows (should be 1)
     */
    public static int setLastOpenedPage(SQLiteDatabase db, long originalId, int value) {
        // Returns the count of updated rows, so 0 covers both an unknown original_id and a failed
        // update.
        int result = 0;

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("last_opened_page_number",
                    value);

            result = db.update("emag", contentValues,
                    "original_id=?",
                    new String[] {
                        String.valueOf(originalId)
                    });
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        return result;
    }

    /**
     * Empties the emag and bookmark tables, including the help row seeded by onCreate, while
     * leaving files on disk and the other tables untouched.
     */
    public static int resetAllEmags(SQLiteDatabase db) {

        try {
            db.delete("emag", null, null);
            db.delete("bookmark", null, null);
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        // The return value is fixed, so callers learn of a failed delete only from the log.
        return -1;
    }

    /**
     * Deletes all data of the emag (db records and folders)
     *
     * @param db
     * @param originalId
     */
    public static void deleteCompleteEmag(SQLiteDatabase db, long originalId) {
        // Removes the magazine row first; no step here is wrapped in a transaction or a catch, so
        // an exception part way leaves the later steps undone.
        db.delete("emag", "original_id=?", new String[] {
                    String.valueOf(originalId)
                });

        // delete bookmark thumbnails while the bookmark records still exist
        deleteBookmarkThumbnails(db, originalId);

        db.delete("bookmark",
                "emag_id=?",
                new String[] {
                    String.valueOf(originalId)
                });

        // delete files
        deleteEmagResources(originalId);
    }

    /**
     * Removes the download image "downloads/<id>.png" and the whole "content/<id>" tree, both
     * resolved through FileHelper.getFullPath.
     */
    private static void deleteEmagResources(long originalId) {
        String fileDownloadPath = "downloads/" + originalId + ".png";
        FileHelper.deleteFile(new File(FileHelper.getFullPath(fileDownloadPath)), true);

        File file = new File(FileHelper.getFullPath("content/" + originalId));
        FileHelper.deleteFile(file, true);
    }

    /**
     * Uses getBookmarks to collect every bookmark of the magazine and deletes one thumbnail file
     * per bookmark, so it must run before the bookmark rows are deleted.
     */
    private static void deleteBookmarkThumbnails(SQLiteDatabase db, long emagId) {
        ArrayList<List<Bookmark>> bookmarks = getBookmarks(db, emagId);
        for (List<Bookmark> bookmarkList : bookmarks) {
            for (Bookmark bookmark : bookmarkList) {
                // Thumbnail files are named after the bookmark primary key, e.g. bookmark 17 maps
                // to Constants.BOOKMARK_FOLDER followed by "17.jpg".
                String fileName = Constants.BOOKMARK_FOLDER + bookmark.id + ".jpg";
                FileHelper.deleteFile(new File(fileName), true);
            }
        }
    }

    /**
     * Writes a flag of the magazine with the given original_id; the column name is used as given,
     * so it must name an existing emag column.
     */
    public static void setBooleanValue(SQLiteDatabase db, String columnName, long originalId, boolean value) {
        ContentValues contentValues = new ContentValues();
        // purchased is the one flag stored as text, because getPurchasedEmags filters on "Yes";
        // every other flag is stored as 1 or 0 to match getEmag's integer reads.
        if (columnName.equals("purchased")) {
            contentValues.put(columnName, value ? "Yes" : "No");
        } else {
            contentValues.put(columnName, value ? 1 : 0);
        }
        db.update("emag", contentValues,
                "original_id=?",
                new String[] {
                    String.valueOf(originalId)
                });
    }

    /**
     * Writes any text column of the matching magazine row; the column name goes unchecked into the
     * ContentValues key, so an unknown column makes update throw.
     */
    public static void setStringValue(SQLiteDatabase db, String columnName, long originalId, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnName, value);
        db.update("emag", contentValues,
                "original_id=?",
                new String[] {
                    String.valueOf(originalId)
                });
    }

    /**
     * Inserts a bookmark to the database.
     *
     * @param db
     * @param bookmark
     * @return a long, representing the primary key of the inserted bookmark.
     */
    public static long insertBookmark(SQLiteDatabase db, Bookmark bookmark) {
        long result = -1;

        try {
            ContentValues cv = new ContentValues();

            cv.put("emag_id", bookmark.emag_id);
            cv.put("page_id", bookmark.page_id);
            cv.put("resource_id", bookmark.resource_id);
            cv.put("resource_type",
                    bookmark.widget_type_ordinal);
            cv.put("source_type", bookmark.source_type);
            cv.put("content_path", bookmark.content_path);
            // A zero timestamp is replaced by the current time in milliseconds and written back
            // into the object, so the caller sees the stored value after the call.
            bookmark.timestamp = bookmark.timestamp == 0 ? System.currentTimeMillis() : bookmark.timestamp;
            cv.put("timestamp", bookmark.timestamp);

            // legacy columns, filled with defaults
            cv.put("page_number", -1);
            cv.put("article_id", -1);
            cv.put("ref_html", "");
            cv.put("thumbnail", "");

            // SQLiteDatabase.insert returns the new row id or -1 on a constraint failure;
            // exceptions thrown elsewhere also leave the result at -1.
            result = db.insert("bookmark", null, cv);
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        return result;
    }

    /**
     * Rewrites the whole row identified by bookmark.id with the same values and defaults
     * insertBookmark uses, and reports whether at least one row changed.
     */
    public static boolean updateBookmark(SQLiteDatabase db, Bookmark bookmark) {
        long result = -1;

        try {
            ContentValues cv = new ContentValues();

            // Writes the id back to itself; it is part of the values only so the full row is
            // described, not to move the bookmark to another key.
            cv.put("id", bookmark.id);
            cv.put("emag_id", bookmark.emag_id);
            cv.put("page_id", bookmark.page_id);
            cv.put("resource_id", bookmark.resource_id);
            cv.put("resource_type",
                    bookmark.widget_type_ordinal);
            cv.put("source_type", bookmark.source_type);
            cv.put("content_path", bookmark.content_path);
            bookmark.timestamp = bookmark.timestamp == 0 ? System.currentTimeMillis() : bookmark.timestamp;
            cv.put("timestamp", bookmark.timestamp);

            // legacy columns, filled with defaults
            cv.put("page_number", -1);
            cv.put("article_id", -1);
            cv.put("ref_html", "");
            cv.put("thumbnail", "");

            result = db.update("bookmark", cv,
                    "id= ?",
                    new String[] {
                        String.valueOf(bookmark.id)
                    });
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        // An unknown id updates no rows and yields false, the same as a thrown exception, which
        // keeps result at -1.
        return (result > 0);
    }

    /**
     * Retrieves all the bookmarks of an emag.
     *
     * @param db
     * @param emagId
     * @return a list of lists, grouped by the emag ids.
     */
    public static ArrayList<List<Bookmark>> getBookmarks(SQLiteDatabase db, long emagId) {
        Cursor cursor = null;
        ArrayList<List<Bookmark>> bookmarks = null;

        try {
            // -1 means all magazines; a concrete id returns its bookmarks oldest first by
            // timestamp.
            if (emagId != -1) {
                cursor = db.query("bookmark", null,
                        "emag_id = ?", new String[] {
                            String.valueOf(emagId)
                        },
                        null, null,
                        "timestamp");
            } else {
                // Sorting by emag_id makes each magazine's bookmarks contiguous, which the
                // grouping below needs to produce one list per magazine.
                cursor = db.query("bookmark", null, null, null, null, null,
                        "emag_id");
            }

            // The outer list is created after the query succeeds, so a query failure returns null
            // while no bookmarks returns an empty list.
            bookmarks = new ArrayList<List<Bookmark>>();
            List<Bookmark> magazineBookmarkList = new ArrayList<Bookmark>();
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();

                bookmark.id = cursor.getLong(cursor
                        .getColumnIndex("id"));
                bookmark.emag_id = cursor.getLong(cursor
                        .getColumnIndex("emag_id"));
                bookmark.page_id = cursor.getLong(cursor
                        .getColumnIndex("page_id"));
                bookmark.timestamp = cursor.getLong(cursor
                        .getColumnIndex("timestamp"));
                bookmark.resource_id = cursor.getLong(cursor
                        .getColumnIndex("resource_id"));
                bookmark.widget_type_ordinal = cursor.getInt(cursor
                        .getColumnIndex("resource_type"));
                bookmark.source_type = cursor.getInt(cursor
                        .getColumnIndex("source_type"));
                bookmark.content_path = cursor.getString(cursor
                        .getColumnIndex("content_path"));

                // A new group starts when the emag_id differs from the first entry of the current
                // group; with rows for magazines 5, 5, 8 this yields [[5, 5], [8]].
                if (magazineBookmarkList.size() > 0
                        && bookmark.emag_id != magazineBookmarkList.get(0).emag_id) {
                    bookmarks.add(magazineBookmarkList);
                    magazineBookmarkList = new ArrayList<Bookmark>();
                }
                magazineBookmarkList.add(bookmark);
            }
            // Adds the final group, which the loop never closes because no row follows it.
            if (magazineBookmarkList.size() > 0) {
                bookmarks.add(magazineBookmarkList);
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, "::" + "getAllBookmarks", exc);
        } finally {
            closeCursor(cursor);
        }

        // An exception after some rows were read returns the groups built so far rather than null.
        return bookmarks;
    }

    /**
     * Returns the earliest bookmark, by timestamp, for the given magazine and resource, or null
     * when there is none or reading fails.
     */
    public static Bookmark getBookmark(SQLiteDatabase db, long emagId, long resourceId) {
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {
            cursor = db.query("bookmark", null,
                    "emag_id = ? AND resource_id = ? ",
                    new String[] {
                            String.valueOf(emagId), String.valueOf(resourceId)
                    }, null, null,
                    "timestamp");

            while (cursor.moveToNext()) {
                bookmark = new Bookmark();
                bookmark.id = cursor.getLong(cursor
                        .getColumnIndex("id"));
                bookmark.emag_id = cursor.getLong(cursor
                        .getColumnIndex("emag_id"));
                bookmark.page_id = cursor.getLong(cursor
                        .getColumnIndex("page_id"));
                bookmark.timestamp = cursor.getLong(cursor
                        .getColumnIndex("timestamp"));
                bookmark.resource_id = cursor.getLong(cursor
                        .getColumnIndex("resource_id"));
                bookmark.widget_type_ordinal = cursor.getInt(cursor
                        .getColumnIndex("resource_type"));
                bookmark.source_type = cursor.getInt(cursor
                        .getColumnIndex("source_type"));
                bookmark.content_path = cursor.getString(cursor
                        .getColumnIndex("content_path"));
                // Stops after the first row, so only the oldest of several matching bookmarks is
                // returned.
                break;
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, "::" + "getAllBookmarks", exc);
            bookmark = null;
        } finally {
            closeCursor(cursor);
        }

        return bookmark;
    }

    /**
     * Finds all emag ids which are bookmarked.
     *
     * @param db
     * @return the list of bookmarked emag ids. If no emags are bookmarked, null is returned.
     */
    public static ArrayList<Long> getBookmarkedEmags(SQLiteDatabase db) {
        ArrayList<Long> bookmarkedEmagIds = null;
        Cursor cursor = null;
        try {
            // The distinct flag returns each emag_id once, in ascending order; there is no catch,
            // so query errors reach the caller after the cursor is closed.
            cursor = db.query(true, "bookmark",
                    new String[] {
                        "emag_id"
                    },
                    null, null, null, null,
                    "emag_id", null);

            while (cursor != null && cursor.moveToNext()) {
                if (bookmarkedEmagIds == null) {
                    bookmarkedEmagIds = new ArrayList<Long>();
                }
                bookmarkedEmagIds.add(cursor.getLong(cursor
                        .getColumnIndex("emag_id")));
            }
        } finally {
            closeCursor(cursor);
        }
        return bookmarkedEmagIds;
    }

    /**
     * Deletes all bookmarks of one resource in a magazine together with their thumbnail files and
     * returns the number of deleted rows, or -1 on failure.
     */
    public static long deleteResourceBookmark(SQLiteDatabase db, long emagId, long resId) {
        long result = -1;
        try {
            // Reads the ids first because the thumbnail file names are derived from them, and they
            // are no longer available once the rows are deleted.
            Cursor cursor = db.query("bookmark",
                    new String[] {
                        "id"
                    },
                    "emag_id=? AND resource_id=?",
                    new String[] {
                            String.valueOf(emagId), String.valueOf(resId)
                    }, null, null, null);
            while (cursor.moveToNext()) {
                long bookmarkId = cursor.getLong(cursor
                        .getColumnIndex("id"));
                String filePath = Constants.BOOKMARK_FOLDER + bookmarkId + ".jpg";
                FileHelper.deleteFile(new File(FileHelper.getFullPath(filePath)), true);
            }
            closeCursor(cursor);

            // The delete uses the same selection as the query above, so exactly the rows whose
            // thumbnails were removed are deleted.
            result = db.delete("bookmark",
                    "emag_id=? AND resource_id=?",
                    new String[] {
                            String.valueOf(emagId), String.valueOf(resId)
                    });
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        return result;
    }

    /**
     * Like deleteResourceBookmark, but restricted to page bookmarks: resource_type must equal the
     * PAGE widget ordinal, so resource bookmarks on the same page are kept.
     */
    public static long deletePageBookmark(SQLiteDatabase db, long emagId, long pageId) {
        long result = -1;
        try {
            // Thumbnails are removed before the rows, keeping the file names derivable from the
            // ids still in the table.
            Cursor cursor = db.query("bookmark",
                    new String[] {
                        "id"
                    },
                    "emag_id=? AND page_id=? AND resource_type=?",
                    new String[] {
                            String.valueOf(emagId), String.valueOf(pageId),
                            String.valueOf(ViewHotzone.WidgetType.PAGE.ordinal())
                    }, null, null, null);
            while (cursor.moveToNext()) {
                long bookmarkId = cursor.getLong(cursor
                        .getColumnIndex("id"));
                String filePath = Constants.BOOKMARK_FOLDER + bookmarkId + ".jpg";
                FileHelper.deleteFile(new File(FileHelper.getFullPath(filePath)), true);
            }
            closeCursor(cursor);

            result = db.delete("bookmark",
                    "emag_id=? AND page_id=? AND resource_type=?",
                    new String[] {
                            String.valueOf(emagId), String.valueOf(pageId),
                            String.valueOf(ViewHotzone.WidgetType.PAGE.ordinal())
                    });
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }

        return result;
    }

    /**
     * True when any bookmark of this magazine points at the resource, regardless of its
     * resource_type.
     */
    public static boolean isResourceBookmarked(SQLiteDatabase db, long emagId, long resId) {
        boolean isBookmarkedResult = false;

        String query = "emag_id = " + emagId
                + " AND resource_id=" + resId;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "bookmark",
                    new String[] {
                        "id"
                    },
                    query,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                isBookmarkedResult = true;
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return isBookmarkedResult;
    }

    public static boolean isPageBookmarked(SQLiteDatabase db, long emagId, long pageId) {
        boolean isBookmarkedResult = false;

        // Both ids are numbers and the widget type is an enum ordinal, so the concatenated
        // selection holds only integers.
        String query = "emag_id=" + emagId
                + " AND page_id=" + pageId
                + " AND resource_type="
                + ViewHotzone.WidgetType.PAGE.ordinal();

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "bookmark",
                    new String[] {
                        "id"
                    },
                    query,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                isBookmarkedResult = true;
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        } finally {
            closeCursor(cursor);
        }

        return isBookmarkedResult;
    }

    /**
     * Lists magazines whose purchased text equals "Yes", newest release first, excluding the help
     * row with original_id 1; returns null if the query throws.
     */
    public static Cursor getPurchasedEmags(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            cursor = db.query("emag", null, "purchased= ? AND "
                    + "original_id != ?", new String[]{"Yes", "1"}, null, null,
                    "release_date DESC");

        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString() + " @ getPurchasedEmags()", ex);
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Same shape as getPurchasedEmags but filtering on archived = 1; the flag is bound as "1" and
     * matches the stored integer through column affinity.
     */
    public static Cursor getArchivedEmags(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("emag", null, "archived= ? AND "
                            + "original_id != ?", new String[]{"1", "1"}, null, null,
                    "release_date DESC");
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString() + " @ getPurchasedEmags()", ex);
            closeCursor(cursor);
        }

        return cursor;
    }

    /**
     * Inserts with the category's own id as primary key, so inserting an id that already exists
     * fails the primary key constraint and insert returns -1 instead of creating a duplicate.
     */
    public static long insertCategory(SQLiteDatabase db, Category category) {
        long result = -1;

        try {
            ContentValues cv = new ContentValues();

            cv.put("id", category.id);
            cv.put("name", category.name);
            cv.put("cover_url",
                    category.cover_url);
            cv.put("weight", category.weight);

            // On success the returned row id equals category.id because that id was given
            // explicitly.
            result = db.insert("category", null, cv);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Couldn't insert category with original id of " + category.id, ex);
        }

        return result;
    }

    /**
     * Returns the number of updated rows, 0 when the category does not exist yet, in which case
     * callers need insertCategory instead.
     */
    public static long updateCategory(SQLiteDatabase db, Category category) {
        long result = -1;

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("id", category.id);
            contentValues.put("name", category.name);
            contentValues.put("cover_url", category.cover_url);
            contentValues.put("weight", category.weight);

            // updating row
            result = db.update("category", contentValues,
                    "id=?",
                    new String[] {
                            String.valueOf(category.id)
                    });

        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.toString(), exc);
        }
        return result;
    }

    /**
     * Returns true when a row was removed; exceptions propagate, and magazines keep their
     * category_id values.
     */
    public static boolean deleteCategoryById(SQLiteDatabase db, int id) {
        int deletedRows =
                db.delete(
                        "category",
                        "id = ?",
                        new String[] {
                            String.valueOf(id)
                        });

        return (deletedRows != 0);
    }

    /**
     * Matches on the server id column, not on internal_id, so every stored row with that id is
     * removed.
     */
    public static boolean deleteSpecialInterestById(SQLiteDatabase db, long id) {
        int deletedRows =
                db.delete(
                        "specialinterests",
                        "id = ?",
                        new String[] {
                                String.valueOf(id)
                        });

        return (deletedRows != 0);
    }

    /**
     * Removes subscription rows by their id column; rows in category_ids_table for that
     * subscription are not touched here.
     */
    public static boolean deleteSubscription(SQLiteDatabase db, long id) {
        String[] args = { String.valueOf(id) };
        int deletedRows =
                db.delete(
                        "subscriptions",
                        "id = ?",
                        args);

        return (deletedRows != 0);
    }

    /**
     * Inserts a poi record into the database.
     *
     * @param db
     * @param poi
     */
    public static void upsertPoi(SQLiteDatabase db, Poi poi) {
        // Counts the existing rows to choose between update and insert; nothing is filtered by id
        // because the table is treated as holding one row.
        Cursor c = db.query("poi", null, null, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            // With no where clause the update rewrites every row in the table, which with a single
            // stored row replaces that row's values.
            db.update("poi", createPoiCV(poi), null, null);
        } else {
            db.insert("poi", null, createPoiCV(poi));
        }

        closeCursor(c);
    }

    /**
     * Every write resets status to 0, so a new or changed poi starts over regardless of the status
     * set earlier through updatePoiStatus.
     */
    private static ContentValues createPoiCV(Poi poi) {
        ContentValues cv = new ContentValues();

        cv.put("uri", poi.mUri);
        cv.put("timestamp", poi.mTimestamp);
        cv.put("status", 0);

        return cv;
    }

    /**
     * Updates only the purchase-related columns of the subscription whose id matches the info's
     * subscription type id; an unknown id changes nothing.
     */
    public static void updateUserInfoOfSubscription(SQLiteDatabase db, SubscriptionUserInfo info) {
        String[] args = { String.valueOf(info.mSubscriptionTypeId) };
        db.update(
                "subscriptions",
                createSubscriptionInfoCV(info),
                "id = ?",
                args);
    }

    /**
     * Rewrites id with the value used in the selection, so the row keeps its id while
     * expiration_date, purchase_token and purchase_state change.
     */
    private static ContentValues createSubscriptionInfoCV(SubscriptionUserInfo info) {
        ContentValues cv = new ContentValues();

        cv.put("id", info.mSubscriptionTypeId);
        cv.put("expiration_date", info.mTo);
        cv.put("purchase_token", info.mPurchaseToken);
        cv.put("purchase_state", info.getPurchaseState());

        return cv;
    }

    /**
     * Inserts a subscription into the database.
     *
     * @param db
     * @param subscription
     */
    public static void upsertSubscription(SQLiteDatabase db, Subscription subscription) {
        String[] args = { String.valueOf(subscription.mId) };
        Cursor cursor = db.query(
                "subscriptions",
                null,
                "id = ?",
                args,
                null,
                null,
                null);
        // Built before the branch: on update only catalog fields change, so a stored purchase
        // token, state and expiration survive a catalog refresh; on insert the purchase fields are
        // added with defaults because expiration_date and purchase_state are NOT NULL.
        ContentValues cv = createSubscriptionCV(subscription);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // subscription does already exist, update it
                db.update("subscriptions", cv, "id = ?", args);
            } else {
                // subscription does not exist, insert it
                cv.put("purchase_token", "");
                // A new subscription starts with purchase_state 0 and, in the next line, an
                // expiration date of the current time in milliseconds.
                cv.put("purchase_state", 0);
                cv.put("expiration_date", System.currentTimeMillis());
                db.insert("subscriptions", null, cv);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: upsertSubscription ::" + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Holds only the catalog fields of a subscription; the purchase columns are left out so
     * updates through this map never overwrite purchase data.
     */
    private static ContentValues createSubscriptionCV(Subscription subscription) {
        ContentValues cv = new ContentValues();

        cv.put("id", subscription.mId);
        cv.put("google_product_id", subscription.mGoogleProductId);
        cv.put("amazon_product_id", subscription.mAmazonProductId);
        cv.put("title", subscription.mTitle);
        cv.put("duration_unit", subscription.mDurationUnit);
        cv.put("price", subscription.mPrice);
        cv.put("currency", subscription.mCurrency);

        return cv;
    }

    /**
     * Creates or updates the entry of the category_ids_table table for the given category
     * and subscription.
     */
    public static void upsertCategoryIdOfSubscription(SQLiteDatabase db, long categoryId, long subscriptionId) {
        // The argument order follows the selection below: subscription id for id, then category id
        // for category_id.
        String[] args = { String.valueOf(subscriptionId), String.valueOf(categoryId) };
        Cursor cursor = db.query(
                "category_ids_table",
                null,
                "id = ? AND "
                        + "category_id = ?",
                args,
                null,
                null,
                null);
        ContentValues cv = createSubscrptionCategoryCV(categoryId, subscriptionId);
        try {
            // An existing pair is updated with the same two values, so the table keeps one row per
            // pair instead of gaining a duplicate.
            if (cursor.getCount() > 0) { /* entry does already exist */
                db.update("category_ids_table", cv,
                        "id = ? AND "
                                + "category_id = ?",
                        args);
            } else { /* entry does not exist yet */
                db.insert("category_ids_table", null, cv);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: upsertCategoryIdOfSubscription ::" + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Stores the subscription id in the id column and the category id in category_id, the layout
     * the link-table queries rely on.
     */
    private static ContentValues createSubscrptionCategoryCV(long categoryId, long subscriptionId) {
        ContentValues cv = new ContentValues();

        cv.put("id", subscriptionId);
        cv.put("category_id", categoryId);

        return cv;
    }


    /**
     * Deletes the entry of the category_ids_table table defined by the given
     * category and subscription id.
     */
    public static boolean deleteCategoryIdOfSubscription(SQLiteDatabase db, long categoryId, long subscriptionId) {
        // Returns true when the pair existed; deleting a pair that is not stored returns false.
        String[] args = { String.valueOf(subscriptionId), String.valueOf(categoryId) };
        int deletedRows =
                db.delete(
                        "category_ids_table",
                        "id = ? AND "
                                + "category_id = ?",
                        args);
        return (deletedRows != 0);
    }


    /**
     * Gets the timestamp of the poi.
     *
     * @param db
     * @return the timestamp of the poi
     */
    public static long getPoiTimestamp(SQLiteDatabase db) {
        // Returns 0 when no poi row exists.
        long timestamp = 0;

        // Reads the first row of the table; the cursor is closed only when a row exists.
        Cursor c = db.query("poi", null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            timestamp = c.getLong(c.getColumnIndex("timestamp"));

            c.close();
        }

        return timestamp;
    }
    /**
     * Gets the poi.
     *
     * @param db
     * @return the poi
     */
    public static Poi getPoi(SQLiteDatabase db) {
        Poi poi = null;

        Cursor c = db.query("poi", null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            poi = new Poi();
            poi.mId = c.getInt(c.getColumnIndex("id"));
            poi.mTimestamp = c.getLong(c.getColumnIndex("timestamp"));
            poi.mStatus = c.getInt(c.getColumnIndex("status"));
            poi.mUri = c.getString(c.getColumnIndex("uri"));

            // The cursor is closed and set to null here, so the closeCursor call below closes it
            // only when no row was found.
            c.close();
            c = null;
        }
        closeCursor(c);

        return poi;
    }

    /**
     * Updates the poi status.
     *
     * @param db
     * @param status
     */
    public static void updatePoiStatus(SQLiteDatabase db, int status) {
        // Sets the status of every row, in line with the table holding a single poi.
        ContentValues cv = new ContentValues();

        cv.put("status", status);
        db.update("poi", cv, null, null);
    }

    public static long upsertSpecialInterests(SQLiteDatabase db, SpecialInterests item) {
        long result = -1;

        try {
            ContentValues cv = createSpecialInterestCV(item);
            // The selection is built by concatenating the numeric id, and the same selection is
            // reused for the existence check and the update.
            String upsertCheckSelection = "id"
                    + " = " + String.valueOf(item.mId);

            Cursor c = db.query("specialinterests", null, upsertCheckSelection, null, null, null,
                    null);

            // The result means different things per path: the update returns the number of changed
            // rows, e.g. 1, while the insert returns the new internal_id, or -1 on a constraint
            // failure.
            if (c != null && c.moveToFirst()) {
                result = db.update("specialinterests", cv, upsertCheckSelection, null);
            } else {
                result = db.insert("specialinterests", null, cv);
            }
            c.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Couldn't insert special interests item with original id of " + item.mId, ex);
        }

        return result;
    }

    /**
     * Leaves internal_id out, so SQLite generates it on insert and keeps the stored one on update.
     */
    private static ContentValues createSpecialInterestCV(SpecialInterests item) {
        ContentValues cv = new ContentValues();

        cv.put("id", item.mId);
        cv.put("name", item.mName);
        cv.put("icon_uri", item.mIconUri);
        cv.put("action", item.mAction);
        cv.put("uri", item.mUri);

        return cv;
    }

    public static ArrayList<SpecialInterests> getAllSpecialInterests(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<SpecialInterests> items = null;

        try {
            cursor = db.query(
                    "specialinterests",
                    new String[] {},
                    null,
                    null,
                    null,
                    null,
                    null);

            // The list is created after the query succeeds, so a query failure returns null while
            // an empty table returns an empty list.
            items = new ArrayList<SpecialInterests>();

            while (cursor.moveToNext()) {
                SpecialInterests currentItem = new SpecialInterests();

                currentItem.mId = cursor.getLong(cursor.getColumnIndex("id"));
                currentItem.mName = cursor.getString(cursor.getColumnIndex("name"));
                currentItem.mIconUri = cursor.getString(cursor.getColumnIndex("icon_uri"));
                currentItem.mAction = cursor.getInt(cursor.getColumnIndex("action"));
                currentItem.mUri = cursor.getString(cursor.getColumnIndex("uri"));

                items.add(currentItem);
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, "::" + "getAllBookmarks", exc);
        } finally {
            closeCursor(cursor);
        }

        return items;
    }

    /**
     * Depending on the usage of categorized subscriptions, returns either a list with all
     * available subscriptions, or a list with all subscriptions of the currently selected
     * category.
     */
    public static ArrayList<Subscription> getAllSubscriptions(SQLiteDatabase db) {
        // Picks the product id column of the store the device uses, so only subscriptions
        // purchasable through that store are listed.
        if (Utils.isAmazonDevice()) {
            return getAllSubscriptionsOfService(db, "amazon_product_id");
        } else {
            return getAllSubscriptionsOfService(db, "google_product_id");
        }
    }

    /**
     * Turns each row of the chosen cursor into a Subscription; errors are logged and the rows read
     * so far are returned, never null.
     */
    private static ArrayList<Subscription> getAllSubscriptionsOfService(SQLiteDatabase db, String serviceIdFieldName) {
        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

        Cursor cursor = null;
        try {
            cursor = getSubscriptionsCursor(db, serviceIdFieldName);
            Subscription subscription;
            while (cursor != null && cursor.moveToNext()) {
                subscription = createSubscription(cursor);

                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getAllSubscriptionsOfService ::" + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }

        return subscriptions;
    }

    private static Cursor getSubscriptionsCursor(SQLiteDatabase db, String serviceIdFieldName) {
        // The per-category query is used only when categorized subscriptions are switched on and a
        // concrete category is selected; otherwise all subscriptions for the store are returned.
        if (useCategorizedSubscriptions() && !isCategoryAll()) {
            return getSubscriptionsCursorForCategory(db, serviceIdFieldName);
        }
        return getSubscriptionsCursorForAllCategories(db, serviceIdFieldName);
    }

    private static Cursor getSubscriptionsCursorForCategory(SQLiteDatabase db, String serviceIdFieldName) {
        // The subquery maps the selected category to subscription ids through category_ids_table,
        // and the outer query keeps those with a non-empty product id for the store.
        String statement = "SELECT * "
                + "FROM subscriptions "
                + "WHERE " + serviceIdFieldName + " != ? AND "
                + "id IN "
                + "(SELECT id FROM category_ids_table "
                + "WHERE category_id = ?);";
        // Reads the same selectedCategory preference as isCategoryAll, which ensures the value is
        // above 0 before this query is chosen.
        long selectedCategoryId = SelriNoApplication.getPreferences().getLong("selectedCategory", -1);
        String args[] = { "", String.valueOf(selectedCategoryId) };
        return db.rawQuery(statement, args);
    }

    /**
     * Lists every subscription whose product id for the store column is neither empty nor NULL,
     * without looking at categories.
     */
    private static Cursor getSubscriptionsCursorForAllCategories(SQLiteDatabase db, String serviceIdFieldName) {
        String query = serviceIdFieldName + " != ?";
        String args[]= new String[] { "" };
        return db.query(
                "subscriptions",
                null,
                query, args, null, null, null);
    }

    /**
     * Treats any id of 0 or below, including the default -1 when nothing was selected, as the
     * all-categories choice.
     */
    private static boolean isCategoryAll() {
        long selectedCategoryId = SelriNoApplication.getPreferences().getLong("selectedCategory", -1);
        return (selectedCategoryId <= 0);
    }

    /**
     * Defaults to false, so without the preference the subscription list is never filtered by
     * category.
     */
    private static boolean useCategorizedSubscriptions() {
        return SelriNoApplication.getPreferences().getBoolean("use_categorized_subscriptions", false);
    }

    /**
     * Returns the subscriptions whose purchase_state is 1 or 2 as an empty or filled list, never
     * null; read errors are logged.
     */
    public static ArrayList<Subscription> getPurchasedSubscriptions(SQLiteDatabase db) {
        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

        Cursor cursor = null;
        try {
            cursor = getPurchasedSubscriptionsCursor(db);
            Subscription subscription;
            while (cursor.moveToNext()) {
                subscription = createSubscription(cursor);

                subscriptions.add(subscription);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPurchasedSubscriptions ::" + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }

        return subscriptions;
    }

    /**
     * Selects all columns through an empty projection, since createSubscription reads every field.
     */
    private static Cursor getPurchasedSubscriptionsCursor(SQLiteDatabase db) {
        String query = "purchase_state = ? OR "
                + "purchase_state = ?";
        String args[]= new String[] {
                String.valueOf(1),
                String.valueOf(2)
        };
        return db.query(
                "subscriptions",
                new String[] {},
                query, args, null, null, null);
    }

    /**
     * Copies every subscription column; expiration_date is read as a long, matching the
     * millisecond value upsertSubscription writes on insert.
     */
    private static Subscription createSubscription(Cursor cursor) {
        Subscription subscription = new Subscription();

        subscription.mId = cursor.getLong(cursor.getColumnIndex("id"));
        subscription.mGoogleProductId = cursor.getString(cursor.getColumnIndex("google_product_id"));
        subscription.mAmazonProductId = cursor.getString(cursor.getColumnIndex("amazon_product_id"));
        subscription.mTitle = cursor.getString(cursor.getColumnIndex("title"));
        subscription.mPurchaseToken = cursor.getString(cursor.getColumnIndex("purchase_token"));
        subscription.mDurationUnit = cursor.getString(cursor.getColumnIndex("duration_unit"));
        subscription.mExpirationDate = cursor.getLong(cursor.getColumnIndex("expiration_date"));
        subscription.mPrice = cursor.getInt(cursor.getColumnIndex("price"));
        subscription.mCurrency = cursor.getString(cursor.getColumnIndex("currency"));
        subscription.mPurchaseState = cursor.getInt(cursor.getColumnIndex("purchase_state"));

        return subscription;
    }

    /**
     * Returns a list of the ids of all categories the subscription with the given id belongs to.
     */
    public static ArrayList<Long> getAllCategoryIdsOfSubscription(SQLiteDatabase db, long subscriptionId) {
        ArrayList<Long> categoryIds = new ArrayList<Long>();

        Cursor cursor = null;
        try {
            // The cursor holds only category_id for rows whose id matches the subscription, so an
            // unknown subscription yields an empty list.
            cursor = getCategoryIdsOfSubscriptionCursor(db, subscriptionId);
            long categoryId;
            while (cursor.moveToNext()) {
                categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));

                categoryIds.add(categoryId);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getAllCategoryIdsOfSubscription ::" + e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }

        return categoryIds;
    }

    /**
     * Matches on id because the link table stores the subscription id in that column.
     */
    private static Cursor getCategoryIdsOfSubscriptionCursor(SQLiteDatabase db, long subscriptionId) {
        String query = "id = ?";
        String args[]= new String[] { String.valueOf(subscriptionId) };

        String[] columns = { "category_id" };

        return db.query(
                "category_ids_table",
                columns,
                query, args, null, null, null);
    }

    /**
     * Closes the cursor if it is not null.
     *
     * @param cursor
     *            the cursor to close
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Rewrites the bookmarks of each magazine returned by getAllEmags into the page-id-based
     * format, or deletes them with their thumbnails when the magazine's content is not on the
     * device.
     */
    public static void migrateBookmarks(SQLiteDatabase databaseInternal) {
        // Uses getAllEmags, so only magazines with original_id above 16 are migrated; bookmarks of
        // others are left as they are.
        Cursor emagCursor = getAllEmags(databaseInternal);
        while (emagCursor != null && emagCursor.moveToNext()) {
            long originalId = emagCursor.getLong(emagCursor.getColumnIndex("original_id"));
            if (FileHelper.isEmagDownloaded(originalId, false)) {
                String emagRoot = FileHelper.getFullPath("content/" + originalId);
                // Removes the magazine's bookmark folder under its content root before the rows
                // are rewritten.
                FileHelper.deleteFile(new File(emagRoot +  Constants.BOOKMARK_FOLDER), false);

                // Opens the magazine's own database so its page ids can resolve legacy page
                // numbers; it is closed once all of the magazine's bookmarks are handled.
                SQLiteDatabase emagDatabase = SelriNoApplication.getDatabaseAdapter().open(1, emagRoot + "emag.db");
                Long[] pageids = SelriNoApplication.getDatabaseAdapter().getPageIds(emagDatabase);
                Cursor bookmarkCursor = databaseInternal.query("bookmark", null,
                        "emag_id = ?", new String[] {
                                String.valueOf(originalId)
                        },
                        null, null, null);
                while (bookmarkCursor != null && bookmarkCursor.moveToNext()) {
                    long bookmarkId = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("id"));
                    long externalResourceId = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("resource_id"));
                    int widgetTypeOrdinal = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("resource_type"));
                    long externalPageId = bookmarkCursor.getLong(bookmarkCursor.getColumnIndex("page_id"));

                    // old bookmarks only know the page number
                    if (externalPageId == 0) {
                        // page_number is one-based, so page 3 maps to index 2 and pageids[2];
                        // values of 1 or less, including the -1 default, map to index 0.
                        int pageIndex = bookmarkCursor.getInt(bookmarkCursor.getColumnIndex("page_number")) - 1;
                        if (pageIndex <= 0) {
                            pageIndex = 0;
                        }
                        externalPageId = pageids[pageIndex];
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("id", bookmarkId);
                    cv.put("emag_id", bookmarkCursor.getLong(bookmarkCursor
                            .getColumnIndex("emag_id")));
                    cv.put("resource_id", externalResourceId);
                    cv.put("source_type", bookmarkCursor.getInt(bookmarkCursor
                            .getColumnIndex("source_type")));
                    cv.put("page_id", externalPageId);
                    // A resource type of 0 or the PAGE ordinal is treated as a page bookmark and
                    // gets the page's content path; all other types keep their type and take the
                    // content path of their resource.
                    if (widgetTypeOrdinal == 0 || widgetTypeOrdinal == ViewHotzone.WidgetType.PAGE.ordinal()) {
                        cv.put("resource_type", ViewHotzone.WidgetType.PAGE.ordinal());
                        cv.put("content_path",
                                SelriNoApplication.getDatabaseAdapter().getPageResourceContentPath(externalPageId));
                    } else {
                        cv.put("resource_type", widgetTypeOrdinal);
                        cv.put("content_path",
                                SelriNoApplication.getDatabaseAdapter().getResourceContentPath(externalResourceId));
                    }
                    // Every migrated bookmark gets the migration time as timestamp, so their
                    // earlier order by time is not kept.
                    cv.put("timestamp", System.currentTimeMillis());

                    // legacy columns, filled with defaults
                    cv.put("page_number", -1);
                    cv.put("article_id", -1);
                    cv.put("ref_html", "");
                    cv.put("thumbnail", "");

                    // Updates the row in place by id, so the bookmark keeps its id and the
                    // thumbnail name derived from it.
                    databaseInternal.update("bookmark", cv,
                            "id= ?",
                            new String[] {
                                    String.valueOf(bookmarkId)
                            });
                }

                if (emagDatabase != null) {
                    emagDatabase.close();
                }
            } else {
                // delete bookmarks of emags whose resources are not available
                deleteBookmarkThumbnails(databaseInternal, originalId);
                // Thumbnails were removed above while the rows still existed; now the bookmark
                // rows of the unavailable magazine are deleted.
                databaseInternal.delete("bookmark",
                        "emag_id=?",
                        new String[] {
                                String.valueOf(originalId)
                        });
            }
        }
    }

}
