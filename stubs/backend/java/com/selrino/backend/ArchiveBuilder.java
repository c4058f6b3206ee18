/*
 * Part of the replacement backend (stubs/backend), which stands in for the app's maker's server.
 * Builds, from the catalogue's plain data, what the server ships: edition and preview archives
 * (emag.db plus page images and content files, encoded with the edition files' byte inversion),
 * the POI archive (poi.sqlite3 and pictures), covers and icons, and the app's bundled help eMags.
 * Run as a program it remakes a help eMag: ArchiveBuilder <help source .json> <target .emag>.
 */
package com.selrino.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ArchiveBuilder {

    static final int PAGE_WIDTH = 600;
    static final int PAGE_HEIGHT = 800;

    private ArchiveBuilder() {
    }

    public static void main(String[] args) throws Exception {
        JsonObject source = JsonParser.parseString(new String(Files.readAllBytes(new File(args[0]).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Files.write(new File(args[1]).toPath(), edition(source, false));
        System.out.println("wrote " + args[1]);
    }

    /** The edition files' byte encoding: every byte inverted. */
    static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) ~data[i];
        }
        return out;
    }

    /** A plain picture: a coloured area with a darker band per mark, so pictures tell apart. */
    static byte[] picture(int width, int height, Color color, int marks, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.darker().darker());
        for (int i = 0; i < marks; i++) {
            g.fillRect(width / 10, height / 10 + i * height / 12, width * 8 / 10, height / 24);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static Color colorOf(long id, int salt) {
        return Color.getHSBColor(((id * 37 + salt * 11) % 100) / 100f, 0.45f, 0.95f);
    }

    static byte[] cover(JsonObject edition) throws IOException {
        return picture(240, 320, colorOf(edition.get("id").getAsLong(), 0), 2, "png");
    }

    static byte[] icon(long id) throws IOException {
        return picture(64, 64, colorOf(id, 5), 1, "png");
    }

    /**
     * An edition archive: pages with an article, an image, a classic HTML widget, a page link, a
     * web link and a POI link. A preview holds the first two pages.
     */
    static byte[] edition(JsonObject edition, boolean preview) throws IOException {
        long id = edition.get("id").getAsLong();
        JsonArray titles = edition.getAsJsonArray("pages");
        int pageCount = preview ? Math.min(2, titles.size()) : titles.size();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        File db = File.createTempFile("emag", ".db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE page_view (id INTEGER PRIMARY KEY, page_index INTEGER NOT NULL, "
                    + "path TEXT NOT NULL, resource_id INTEGER)");
            s.executeUpdate("CREATE TABLE resource_view (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, "
                    + "type_id INTEGER NOT NULL, source_id INTEGER NOT NULL, x INTEGER, y INTEGER, width INTEGER, "
                    + "height INTEGER, name TEXT, description TEXT, content TEXT)");
            s.executeUpdate("CREATE TABLE hotzone_view (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, "
                    + "resource_id INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, width INTEGER NOT NULL, "
                    + "height INTEGER NOT NULL, widget_type TEXT NOT NULL, widget_icon TEXT)");
            try (PreparedStatement page = c.prepareStatement("INSERT INTO page_view VALUES (?, ?, ?, NULL)")) {
                for (int i = 1; i <= pageCount; i++) {
                    String path = "pages/e" + id + (preview ? "_preview" : "") + "_p" + i + ".jpg";
                    files.put(path, encode(picture(PAGE_WIDTH, PAGE_HEIGHT, colorOf(id, i), i, "jpg")));
                    page.setInt(1, i);
                    page.setInt(2, i);
                    page.setString(3, path);
                    page.executeUpdate();
                }
            }
            String title = edition.get("title").getAsString();
            String first = titles.get(0).getAsString();
            files.put("html/article1.html", encode(("<html><body><h1>" + first + "</h1><p>" + title
                    + ": our report on " + first.toLowerCase() + " and the best playground ideas of the season.</p>"
                    + "<img src=\"[11]\"/></body></html>").getBytes(StandardCharsets.UTF_8)));
            files.put("images/photo1.jpg", encode(picture(400, 300, colorOf(id, 9), 1, "jpg")));
            resource(c, 10, 1, 2, 1, first, null, "html/article1.html", 100, 80, 400, 300, "text", "text");
            resource(c, 11, 1, 1, 1, "Photo", "A photo from " + title, "images/photo1.jpg", 100, 450, 400, 250, "image", "image");
            if (pageCount >= 2) {
                files.put("widgets/quiz/index.html", encode(("<html><body><h2>Quiz</h2><p>Which swing is the oldest?</p>"
                        + "<button onclick=\"document.getElementById('a').innerHTML='Right!'\">The red one</button>"
                        + "<p id=\"a\"></p></body></html>").getBytes(StandardCharsets.UTF_8)));
                resource(c, 12, 2, 5, 1, "Quiz", null, "widgets/quiz/index.html", 100, 100, 400, 300, "classic", "classic");
                resource(c, 13, 2, 6, 1, "Back to page 1", null, "1", 100, 600, 200, 100, "page", null);
            }
            if (pageCount >= 3) {
                resource(c, 14, 3, 7, 1, "Website", null, "https://spielraum.example/", 100, 100, 300, 100, "url", "link");
                resource(c, 15, 3, 7, 1, "Playground", null, "poi://1", 100, 300, 300, 100, "url", "gmap");
            }
            s.executeUpdate("PRAGMA user_version = 1");
        } catch (SQLException e) {
            throw new IOException(e);
        }
        byte[] dbBytes = Files.readAllBytes(db.toPath());
        db.delete();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "emag.db", dbBytes);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                put(zip, file.getKey(), file.getValue());
            }
        }
        return out.toByteArray();
    }

    private static void resource(Connection c, int id, int pageId, int typeId, int sourceId, String name, String description,
            String content, int x, int y, int w, int h, String widgetType, String widgetIcon) throws SQLException {
        try (PreparedStatement r = c.prepareStatement("INSERT INTO resource_view VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement z = c.prepareStatement("INSERT INTO hotzone_view VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Object[] rv = { id, pageId, typeId, sourceId, x, y, w, h, name, description, content };
            for (int i = 0; i < rv.length; i++) {
                r.setObject(i + 1, rv[i]);
            }
            r.executeUpdate();
            Object[] hv = { id * 10, pageId, id, x, y, w, h, widgetType, widgetIcon };
            for (int i = 0; i < hv.length; i++) {
                z.setObject(i + 1, hv[i]);
            }
            z.executeUpdate();
        }
    }

    /** The POI archive: poi.sqlite3 in the app's PoiDatabaseManager schema and encoded pictures. */
    static byte[] poi(JsonObject poi) throws IOException {
        File db = File.createTempFile("poi", ".sqlite3");
        Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
            s.executeUpdate("CREATE TABLE property (id INTEGER PRIMARY KEY, category_id INTEGER, name TEXT NOT NULL, "
                    + "description TEXT, picture TEXT, rating INTEGER, lat REAL, lng REAL, street TEXT, house_nr TEXT, "
                    + "postal_code TEXT, city TEXT, phone TEXT, email TEXT, web TEXT)");
            s.executeUpdate("CREATE TABLE semantics (id INTEGER PRIMARY KEY, property_id INTEGER NOT NULL, name TEXT, "
                    + "content TEXT, rating INTEGER)");
            try (PreparedStatement cat = c.prepareStatement("INSERT INTO category VALUES (?, ?)")) {
                for (JsonElement e : poi.getAsJsonArray("categories")) {
                    cat.setInt(1, e.getAsJsonObject().get("id").getAsInt());
                    cat.setString(2, e.getAsJsonObject().get("name").getAsString());
                    cat.executeUpdate();
                }
            }
            try (PreparedStatement prop = c.prepareStatement("INSERT INTO property VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement sem = c.prepareStatement("INSERT INTO semantics (property_id, name, content, rating) VALUES (?, ?, ?, ?)")) {
                for (JsonElement e : poi.getAsJsonArray("properties")) {
                    JsonObject p = e.getAsJsonObject();
                    int id = p.get("id").getAsInt();
                    String picture = "pictures/p" + id + ".jpg";
                    pictures.put(picture, encode(picture(200, 150, colorOf(id, 3), 1, "jpg")));
                    Object[] row = { id, p.get("category").getAsInt(), p.get("name").getAsString(), p.get("description").getAsString(),
                        picture, p.get("rating").getAsInt(), p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
                        p.get("street").getAsString(), p.get("house_nr").getAsString(), p.get("postal_code").getAsString(),
                        p.get("city").getAsString(), p.get("phone").getAsString(), p.get("email").getAsString(), p.get("web").getAsString() };
                    for (int i = 0; i < row.length; i++) {
                        prop.setObject(i + 1, row[i]);
                    }
                    prop.executeUpdate();
                    for (JsonElement se : p.getAsJsonArray("semantics")) {
                        JsonArray fact = se.getAsJsonArray();
                        sem.setInt(1, id);
                        sem.setString(2, fact.get(0).getAsString());
                        sem.setString(3, fact.get(1).getAsString());
                        sem.setInt(4, fact.get(2).getAsInt());
                        sem.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "poi.sqlite3", Files.readAllBytes(db.toPath()));
            for (Map.Entry<String, byte[]> file : pictures.entrySet()) {
                put(zip, file.getKey(), file.getValue());
            }
        }
        db.delete();
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
