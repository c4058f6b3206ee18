package com.welderel.selrino.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: the files' byte encoding, typed JSON reads and the POI queries. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void widgetFolderIsDecodedOnceAndPagesDecodeToBitmaps() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "widget");
        folder.mkdirs();
        File page = new File(folder, "index.html");
        // The page is written as decryptByteArray returns it. The first toggle must return true
        // and restore the plain text.
        Files.write(page.toPath(), EncryptionHelper.decryptByteArray("<p>quiz</p>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(EncryptionHelper.toggleEncryptionOnFolderContent(folder));
        // With the flag file present, the second toggle returns false and leaves the content as it
        // is.
        new File(folder, Constants.DECRYPTED_FOLDER_FLAG_FILE).createNewFile();
        FileHelper.cleanUpEncryptionBackups(folder);
        assertFalse(EncryptionHelper.toggleEncryptionOnFolderContent(folder));
        assertEquals("<p>quiz</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        // Two files: index.html and the flag file. cleanUpEncryptionBackups left no backups
        // behind.
        assertEquals(2, folder.list().length);

        Bitmap plain = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        plain.compress(Bitmap.CompressFormat.PNG, 100, png);
        File encoded = new File(folder, "page.png");
        // The PNG is stored the same way. EncryptionInputStream turns it back on read, which the
        // width of 8 proves.
        Files.write(encoded.toPath(), EncryptionHelper.decryptByteArray(png.toByteArray()));
        Bitmap decoded = BitmapFactory.decodeStream(new EncryptionInputStream(new FileInputStream(encoded)));
        assertEquals(8, decoded.getWidth());
        // A missing file gives an empty string, not an exception.
        assertEquals("", EncryptionHelper.getDecryptedFileContent(new File(folder, "missing").getPath()));
    }

    @Test
    public void jsonReadsConvertNumbersAndGiveNullForWhatIsMissing() throws Exception {
        // "big" is 5000000000, above the int limit of 2147483647, so it only reads as Long.
        JSONObject json = new JSONObject("{\"id\":101,\"big\":5000000000,\"text\":\"42\",\"flag\":\"true\",\"none\":null,"
                + "\"nested\":{\"a\":1}}");
        assertEquals(Long.valueOf(101), JsonHelper.opt(json, "id", Long.class));
        // The string "42" and the string "true" are converted to the asked type.
        assertEquals(Integer.valueOf(42), JsonHelper.opt(json, "text", Integer.class));
        assertEquals(Long.valueOf(5000000000L), JsonHelper.opt(json, "big", Long.class));
        assertEquals(Boolean.TRUE, JsonHelper.opt(json, "flag", Boolean.class));
        // A nested object read as String gives its JSON text.
        assertEquals("{\"a\":1}", JsonHelper.opt(json, "nested", String.class));
        assertEquals(1, JsonHelper.opt(json, "nested", JSONObject.class).getInt("a"));
        // JSON null, a missing key and a null object all give null.
        assertNull(JsonHelper.opt(json, "none", String.class));
        assertNull(JsonHelper.opt(json, "missing", JSONObject.class));
        assertNull(JsonHelper.opt(null, "id", Long.class));
    }

    @Test
    public void poiRowsAreSortedThreeWaysAndFilteredByCategory() throws Exception {
        File db = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poi.sqlite3");
        android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
        sql.execSQL("CREATE TABLE property (id INTEGER PRIMARY KEY, category_id INTEGER, name TEXT NOT NULL, description TEXT, "
                + "picture TEXT, rating INTEGER, lat REAL, lng REAL, street TEXT, house_nr TEXT, postal_code TEXT, city TEXT, "
                + "phone TEXT, email TEXT, web TEXT)");
        sql.execSQL("CREATE TABLE semantics (id INTEGER PRIMARY KEY, property_id INTEGER NOT NULL, name TEXT, content TEXT, rating INTEGER)");
        sql.execSQL("INSERT INTO category VALUES (1, 'Parks'), (2, 'Cafes')");
        sql.execSQL("INSERT INTO property (id, category_id, name, rating, lat, lng) VALUES "
                + "(1, 1, 'Beta park', 2, 52.0, 13.0), (2, 2, 'alpha cafe', 5, 52.5, 13.5), (3, 1, 'Gamma park', 4, 52.1, 13.1)");
        sql.execSQL("INSERT INTO semantics (property_id, name, content, rating) VALUES (3, 'Shade', 'plenty', 3)");
        sql.close();
        DatabaseAdapter adapter = SelriNoApplication.getDatabaseAdapter();
        adapter.open(DatabaseAdapter.DATABASE_POI, db.getPath());
        Location here = new Location("test");
        here.setLatitude(52.49);
        here.setLongitude(13.49);
        // Mode 0 sorts by name ignoring case. "alpha cafe" comes first, though "B" sorts before
        // "a" in character order.
        assertEquals(List.of("alpha cafe", "Beta park", "Gamma park"), names(adapter.getSortedProperties(0, null, null)));
        // With no location, the distance is -1.
        assertEquals(-1f, adapter.getSortedProperties(0, null, null).get(0).mDistance, 0f);
        // Mode 1 sorts by distance from 52.49, 13.49: the cafe at 52.5, 13.5 is nearest, then
        // Gamma at 52.1, then Beta at 52.0.
        assertEquals(List.of("alpha cafe", "Gamma park", "Beta park"), names(adapter.getSortedProperties(1, here, null)));
        // Mode 2 sorts by rating, highest first: 5, 4, 2.
        assertEquals(List.of("alpha cafe", "Gamma park", "Beta park"), names(adapter.getSortedProperties(2, null, null)));
        // Filtering is by category name.
        assertEquals(List.of("Beta park", "Gamma park"), names(adapter.getSortedProperties(0, null, "Parks")));
        assertEquals(List.of("Cafes", "Parks").size(), adapter.getAllPoiCategories().size());
        Property gamma = adapter.getPropertyDetailsById(3);
        assertEquals("Shade", gamma.mSemantics.get(0).mName);
        assertNotNull(gamma.mDetails);
        // An unknown id gives null.
        assertNull(adapter.getPropertyDetailsById(99));
    }

    private static List<String> names(List<Property> properties) {
        List<String> names = new ArrayList<String>();
        for (Property property : properties) {
            names.add(property.mName);
        }
        return names;
    }
}
