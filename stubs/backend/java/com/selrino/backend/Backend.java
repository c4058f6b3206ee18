/*
 * The replacement backend (stubs/backend): a small working stand-in for the app's maker's server,
 * which can't be had. It answers the app's calls (accounts, catalogue, licences, archives, billing
 * gateways, push tokens) from stubs/backend/data/catalogue.json and its own in-memory state. The
 * API is served over http; edition and preview archives over https, with the key that the build
 * makes with the JDK's keytool in target/tls, which a run trusts through javax.net.ssl.trustStore.
 * Store receipts answer unpaid unless a test's own call to recordStorePurchase marked the product
 * as paid. Run as a program: Backend [httpPort [httpsPort]] (defaults 8480 and 8443).
 */
package com.selrino.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    public static final String TLS_DIR = "target/tls";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final long CATALOGUE_TIMESTAMP = 1767225600L;

    /** A user of the shop. */
    static final class Account {
        final String email;
        final String password;
        final Set<Long> owned = new HashSet<Long>();
        final Set<String> vouchers = new HashSet<String>();
        final Map<Long, JsonObject> subscriptions = new LinkedHashMap<Long, JsonObject>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final JsonObject mCatalogue;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();
    private final Map<String, long[]> mArchiveKeys = new HashMap<String, long[]>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final List<Integer> mTickets = new ArrayList<Integer>();
    private final Set<String> mPaidProducts = new HashSet<String>();
    private final List<String> mPushTokens = new ArrayList<String>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("backend on " + backend.baseUrl() + " (archives on https port " + backend.httpsPort() + ")");
    }

    /** Starts the backend on localhost; port 0 takes a free one. */
    public static Backend start(int httpPort, int httpsPort) throws Exception {
        return new Backend(httpPort, httpsPort);
    }

    private Backend(int httpPort, int httpsPort) throws Exception {
        mCatalogue = JsonParser.parseString(new String(Files.readAllBytes(dataFile("catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        mHttp = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttps = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttps.createContext("/", this::handle);
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
        mHttps.start();
    }

    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
    }

    public String baseUrl() {
        return "http://localhost:" + mHttp.getAddress().getPort() + "/";
    }

    public int httpsPort() {
        return mHttps.getAddress().getPort();
    }

    /** For tests only: the store's check of a receipt for this product (sku) answers paid. */
    public synchronized void recordStorePurchase(String productId) {
        mPaidProducts.add(productId);
    }

    public synchronized List<String> pushTokens() {
        return new ArrayList<String>(mPushTokens);
    }

    /** Each request as "METHOD path body", in order. */
    public List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    static File dataFile(String name) {
        return new File("stubs/backend/data", name);
    }

    /** The server's key, which the build makes with keytool (pom.xml, execution "tls"). */
    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(TLS_DIR, "backend.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Response json(int status, Object body) {
        return new Response(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Response text(int status, String body) {
        return new Response(status, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        mRequests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + (body.isEmpty() ? "" : " " + body));
        Response response;
        try {
            response = route(method, path, query, body, exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = json(400, error(String.valueOf(e.getMessage())));
        }
        byte[] data = response.body;
        if (response.type.startsWith("application/json") && path.endsWith("/editions.json") && response.status == 200
                && path.contains("/profiles/")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(data);
            }
            data = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Request bodies are strict JSON; anything else is a 400, as from a JSON server. */
    private static JsonObject body(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        JsonElement element = new GsonBuilder().setStrictness(Strictness.STRICT).create().fromJson(body, JsonElement.class);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Response route(String method, String path, Map<String, String> query, String rawBody, HttpExchange exchange)
            throws IOException {
        Matcher m;
        if (method.equals("POST") && path.equals("/mobile/auth")) {
            return register(body(rawBody).getAsJsonObject("mobile_user"), string(body(rawBody), "original_user_token"));
        }
        if (method.equals("POST") && (m = match("/mobile/\\w+/auth/login", path)) != null) {
            return login(body(rawBody).getAsJsonObject("mobile_user"), string(body(rawBody), "original_user_token"));
        }
        if (method.equals("GET") && match("/v3/mobile/\\w+/auth/logout.json", path) != null) {
            synchronized (this) {
                return mTokens.remove(query.get("auth_token")) != null ? json(200, new JsonObject())
                        : json(401, error("Not logged in"));
            }
        }
        if (method.equals("POST") && (m = match("/([^/]+)/vouchers/?", path)) != null) {
            return voucher(m.group(1), string(body(rawBody), "voucher"));
        }
        if (method.equals("GET") && (m = match("/v3/(de|en)/profiles/([^/]+)/editions.json", path)) != null) {
            if (!m.group(2).equals(mCatalogue.get("profile_token").getAsString())) {
                return json(404, error("Profile not found"));
            }
            return json(200, profile(query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1));
        }
        if (method.equals("POST") && (m = match("/v3/(de|en)/profiles/([^/]+)/archive", path)) != null) {
            return archiveList(string(body(rawBody), "auth_token"));
        }
        if (method.equals("GET") && path.equals("/v3/special_interests.json")) {
            return json(200, specialInterests());
        }
        if (method.equals("GET") && path.equals("/v3/sharing_templates.json")) {
            return json(200, sharingTemplates());
        }
        if (method.equals("GET") && path.equals("/v3/adverts.json")) {
            return json(200, adverts());
        }
        if (method.equals("GET") && path.equals("/v3/subscriptions.json")) {
            return subscriptions(query.get("auth_token"));
        }
        if (method.equals("POST") && (m = match("/v3/editions/(\\d+)/(authorize|preview|paypal)", path)) != null) {
            return licence(Long.parseLong(m.group(1)), m.group(2), string(body(rawBody), "auth_token"));
        }
        if ((m = match("/v3/gateways/(google|amazon)/(editions|subscriptions|restorations).json", path)) != null) {
            return gateway(m.group(1), m.group(2), method, body(rawBody), query.get("auth_token"));
        }
        if (method.equals("GET") && (m = match("/v3/tickets/(\\d+).json", path)) != null) {
            return ticket(Integer.parseInt(m.group(1)));
        }
        if (method.equals("POST") && match("/v3/profiles/[^/]+/push_tokens", path) != null) {
            String token = string(body(rawBody), "token");
            if (token == null || token.isEmpty()) {
                return json(422, error("missing token"));
            }
            synchronized (this) {
                if (mPushTokens.contains(token)) {
                    return json(422, error("already registered"));
                }
                mPushTokens.add(token);
            }
            return json(201, new JsonObject());
        }
        if (method.equals("GET") && (m = match("/covers/(\\d+).png", path)) != null) {
            JsonObject edition = edition(Long.parseLong(m.group(1)));
            return edition == null ? text(404, "") : new Response(200, ArchiveBuilder.cover(edition), "image/png");
        }
        if (method.equals("GET") && (m = match("/(special|categories)/(\\d+).png", path)) != null) {
            return new Response(200, ArchiveBuilder.icon(Long.parseLong(m.group(2))), "image/png");
        }
        if (method.equals("GET") && path.equals("/poi.zip")) {
            byte[] zip = file("poi", () -> ArchiveBuilder.poi(mCatalogue.getAsJsonObject("poi")));
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                byte[] rest = new byte[Math.max(0, zip.length - from)];
                System.arraycopy(zip, Math.min(from, zip.length), rest, 0, rest.length);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
                return new Response(206, rest, "application/zip");
            }
            return new Response(200, zip, "application/zip");
        }
        if (method.equals("GET") && (m = match("/archives/([\\w-]+).zip", path)) != null) {
            long[] archive;
            synchronized (this) {
                archive = mArchiveKeys.get(m.group(1));
            }
            if (archive == null || exchange instanceof com.sun.net.httpserver.HttpsExchange == false) {
                return text(404, "");
            }
            return new Response(200, archive(archive[0], archive[1] == 1), "application/zip");
        }
        if (method.equals("GET") && (m = match("/pay/(\\d+)", path)) != null) {
            JsonObject edition = edition(Long.parseLong(m.group(1)));
            return new Response(200, ("<html><body><h2>" + edition.get("title").getAsString() + "</h2><p>Pay "
                    + price(edition) + " with PayPal.</p><p>(The payment service is not part of this backend.)</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        if (method.equals("GET") && path.equals("/")) {
            return new Response(200, ("<html><body><h1>" + mCatalogue.get("title_text").getAsString()
                    + "</h1><p>The publisher's site.</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        return json(404, error("no route for " + method + " " + path));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private interface Maker {
        byte[] make() throws IOException;
    }

    private byte[] file(String key, Maker maker) throws IOException {
        synchronized (mFiles) {
            byte[] data = mFiles.get(key);
            if (data == null) {
                data = maker.make();
                mFiles.put(key, data);
            }
            return data;
        }
    }

    private byte[] archive(long id, boolean preview) throws IOException {
        return file((preview ? "preview_" : "edition_") + id, () -> ArchiveBuilder.edition(edition(id), preview));
    }

    // ------------------------------------------------------------------ accounts

    private synchronized Response register(JsonObject user, String originalToken) {
        String email = string(user, "email");
        String password = string(user, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return json(422, error("E-mail and password are required"));
        }
        if (!password.equals(string(user, "password_confirmation"))) {
            return json(422, error("Password confirmation does not match"));
        }
        if (mAccounts.containsKey(email)) {
            return json(422, error("E-mail has already been taken"));
        }
        Account account = new Account(email, password);
        mAccounts.put(email, account);
        merge(originalToken, account);
        JsonObject result = new JsonObject();
        result.addProperty("email", email);
        return json(200, result);
    }

    private synchronized Response login(JsonObject user, String originalToken) {
        Account account = mAccounts.get(string(user, "email"));
        if (account == null || !account.password.equals(string(user, "password"))) {
            return json(401, error("Invalid e-mail or password"));
        }
        merge(originalToken, account);
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, account);
        JsonObject result = new JsonObject();
        result.addProperty("auth_token", token);
        return json(200, result);
    }

    /** A temporary account's editions pass to the account it logs in or registers as. */
    private void merge(String originalToken, Account account) {
        Account original = originalToken == null ? null : mTokens.get(originalToken);
        if (original != null && original != account) {
            account.owned.addAll(original.owned);
        }
    }

    private synchronized Response voucher(String token, String code) {
        Account account = mTokens.get(token);
        if (account == null) {
            return json(401, error("Not logged in"));
        }
        JsonArray editions = code == null ? null : mCatalogue.getAsJsonObject("vouchers").getAsJsonArray(code);
        if (editions == null || account.vouchers.contains(code)) {
            return json(422, error("Voucher not valid"));
        }
        account.vouchers.add(code);
        for (JsonElement id : editions) {
            account.owned.add(id.getAsLong());
        }
        return json(200, new JsonObject());
    }

    // ------------------------------------------------------------------ catalogue

    private JsonObject edition(long id) {
        for (String list : new String[] { "editions", "archive" }) {
            for (JsonElement e : mCatalogue.getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String price(JsonObject edition) {
        return String.format("%d.%02d %s", edition.get("price").getAsInt() / 100, edition.get("price").getAsInt() % 100,
                edition.get("currency").getAsString());
    }

    private JsonObject editionJson(JsonObject e, boolean archive) throws IOException {
        long id = e.get("id").getAsLong();
        String base = baseUrl();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("token", "e" + id);
        o.addProperty("title", e.get("title").getAsString());
        o.addProperty("published_at", e.get("published_at").getAsLong());
        o.addProperty("price", e.get("price").getAsInt());
        o.addProperty("currency", e.get("currency").getAsString());
        o.addProperty("authorize_url", base + "v3/editions/" + id + "/authorize");
        o.addProperty("purchase_url", e.get("price").getAsInt() > 0 ? base + "v3/editions/" + id + "/paypal" : "");
        o.addProperty("preview_url", e.get("preview").getAsBoolean() ? base + "v3/editions/" + id + "/preview" : "");
        o.addProperty("cover_url", base + "covers/" + id + ".png");
        o.addProperty("preview", e.get("teaser").getAsString());
        o.addProperty("category_id", e.get("category").getAsString());
        o.addProperty("archive", archive);
        o.addProperty("filesize", archive(id, false).length);
        o.addProperty("google_product_id", e.get("google_product_id").getAsString());
        o.addProperty("amazon_sku", e.get("amazon_sku").getAsString());
        JsonObject wrapper = new JsonObject();
        wrapper.add("edition", o);
        return wrapper;
    }

    private JsonObject profile(int page) throws IOException {
        String base = baseUrl();
        // pages newest first, as the shop shows them, so that a further page follows the ones before
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : mCatalogue.getAsJsonArray("editions")) {
            all.add(e.getAsJsonObject());
        }
        all.sort((a, b) -> Long.compare(b.get("published_at").getAsLong(), a.get("published_at").getAsLong()));
        int perPage = mCatalogue.get("per_page").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("authorization_required", false);
        result.addProperty("use_category_subscriptions", false);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_entries", all.size());
        pagination.addProperty("per_page", perPage);
        JsonArray ids = new JsonArray();
        for (JsonObject e : all) {
            ids.add(e.get("id").getAsInt());
        }
        pagination.add("ids", ids);
        result.add("pagination", pagination);
        JsonObject meta = new JsonObject();
        meta.addProperty("title_text", mCatalogue.get("title_text").getAsString());
        meta.addProperty("icon", base + "special/0.png");
        JsonObject settings = new JsonObject();
        settings.addProperty("hotzones_icon", mCatalogue.get("hotzones_icon").getAsString());
        meta.add("settings", settings);
        meta.addProperty("archive_url", base + "v3/en/profiles/" + mCatalogue.get("profile_token").getAsString() + "/archive");
        JsonArray editions = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            editions.add(editionJson(all.get(i), false));
        }
        meta.add("editions", editions);
        JsonObject categories = new JsonObject();
        JsonObject catMeta = mCatalogue.getAsJsonObject("categories").getAsJsonObject("meta").deepCopy();
        catMeta.addProperty("cover", base + "categories/0.png");
        categories.add("meta", catMeta);
        JsonArray data = new JsonArray();
        for (JsonElement e : mCatalogue.getAsJsonObject("categories").getAsJsonArray("data")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            category.addProperty("id", category.get("id").getAsString());
            category.addProperty("cover", base + "categories/" + category.get("id").getAsString() + ".png");
            JsonObject wrapper = new JsonObject();
            wrapper.add("category", category);
            data.add(wrapper);
        }
        categories.add("data", data);
        meta.add("categories", categories);
        JsonArray subscriptionTypes = new JsonArray();
        for (JsonElement e : mCatalogue.getAsJsonArray("subscription_types")) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("subscription", e.getAsJsonObject().deepCopy());
            subscriptionTypes.add(wrapper);
        }
        meta.add("subscription_types", subscriptionTypes);
        meta.add("advertising", reference(base + "v3/adverts.json", String.valueOf(CATALOGUE_TIMESTAMP)));
        meta.add("special_interests", reference(base + "v3/special_interests.json", CATALOGUE_TIMESTAMP));
        meta.add("sharing_templates", reference(base + "v3/sharing_templates.json", CATALOGUE_TIMESTAMP));
        meta.add("poi", reference(base + "poi.zip", String.valueOf(CATALOGUE_TIMESTAMP)));
        result.add("title_meta", meta);
        return result;
    }

    private static JsonObject reference(String url, Object timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        if (timestamp instanceof Long) {
            o.addProperty("timestamp", (Long) timestamp);
        } else {
            o.addProperty("timestamp", (String) timestamp);
        }
        return o;
    }

    private synchronized Response archiveList(String token) throws IOException {
        if (!mTokens.containsKey(token)) {
            return json(401, error("Not logged in"));
        }
        JsonArray editions = new JsonArray();
        for (JsonElement e : mCatalogue.getAsJsonArray("archive")) {
            editions.add(editionJson(e.getAsJsonObject(), true));
        }
        JsonObject meta = new JsonObject();
        meta.add("editions", editions);
        JsonObject result = new JsonObject();
        result.add("title_meta", meta);
        return json(200, result);
    }

    private JsonObject specialInterests() {
        JsonArray items = new JsonArray();
        for (JsonElement e : mCatalogue.getAsJsonArray("special_interests")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("iconUri", baseUrl() + "special/" + item.get("id").getAsLong() + ".png");
            JsonObject wrapper = new JsonObject();
            wrapper.add("item", item);
            items.add(wrapper);
        }
        JsonObject list = new JsonObject();
        list.add("items", items);
        JsonObject result = new JsonObject();
        result.add("specialInterests", list);
        return result;
    }

    private JsonObject sharingTemplates() {
        JsonObject sharing = mCatalogue.getAsJsonObject("sharing");
        JsonObject placeholder = new JsonObject();
        placeholder.addProperty("appname", sharing.get("appname").getAsString());
        placeholder.addProperty("email_subject", sharing.get("email_subject").getAsString());
        JsonObject templates = new JsonObject();
        templates.add("app", sharing.get("app").deepCopy());
        templates.add("all_issues", sharing.get("all_issues").deepCopy());
        JsonObject defaults = new JsonObject();
        defaults.add("placeholder", placeholder);
        defaults.add("templates", templates);
        JsonObject root = new JsonObject();
        root.add("default", defaults);
        JsonObject result = new JsonObject();
        result.add("sharing_templates", root);
        return result;
    }

    private JsonObject adverts() {
        JsonObject advertising = mCatalogue.getAsJsonObject("advertising");
        JsonObject payload = new JsonObject();
        payload.addProperty("template", advertising.get("template").getAsString());
        payload.addProperty("enabled", advertising.get("enabled").getAsBoolean());
        JsonObject editions = new JsonObject();
        for (JsonElement e : mCatalogue.getAsJsonArray("editions")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("template", "");
            entry.addProperty("enabled", true);
            editions.addProperty(e.getAsJsonObject().get("id").getAsString(), entry.toString());
        }
        payload.addProperty("editions", editions.toString());
        JsonObject result = new JsonObject();
        result.addProperty("advertising", payload.toString());
        return result;
    }

    // ------------------------------------------------------------------ licences

    private synchronized boolean entitled(Account account, JsonObject edition) {
        if (edition.get("price").getAsInt() == 0) {
            return true;
        }
        if (account == null) {
            return false;
        }
        long id = edition.get("id").getAsLong();
        if (account.owned.contains(id)) {
            return true;
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject subscription : account.subscriptions.values()) {
            JsonObject type = subscriptionType(subscription.get("subscription_type_id").getAsLong());
            if (type != null && subscription.get("to").getAsLong() > now) {
                for (JsonElement category : type.getAsJsonArray("category_ids")) {
                    if (category.getAsLong() == edition.get("category").getAsLong()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Response licence(long id, String kind, String token) {
        JsonObject edition = edition(id);
        if (edition == null) {
            return json(404, error("No such edition"));
        }
        Account account;
        synchronized (this) {
            account = mTokens.get(token);
        }
        if (kind.equals("paypal")) {
            return edition.get("price").getAsInt() > 0 ? text(200, baseUrl() + "pay/" + id) : json(404, error("free"));
        }
        boolean preview = kind.equals("preview");
        if (preview ? !edition.get("preview").getAsBoolean() : !entitled(account, edition)) {
            return json(preview ? 404 : 402, error(preview ? "No preview" : "Not purchased"));
        }
        String key = UUID.randomUUID().toString();
        synchronized (this) {
            mArchiveKeys.put(key, new long[] { id, preview ? 1 : 0 });
        }
        return text(200, "https://localhost:" + httpsPort() + "/archives/" + key + ".zip");
    }

    private JsonObject subscriptionType(long id) {
        for (JsonElement e : mCatalogue.getAsJsonArray("subscription_types")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized Response subscriptions(String token) {
        Account account = mTokens.get(token);
        if (account == null) {
            return json(401, error("Not logged in"));
        }
        JsonArray list = new JsonArray();
        for (JsonObject subscription : account.subscriptions.values()) {
            list.add(subscription);
        }
        return json(200, list);
    }

    // ------------------------------------------------------------------ billing gateways

    /** The store's verdict on a receipt: paid only for products a test recorded. */
    private synchronized boolean storeSaysPaid(String productId) {
        return productId != null && mPaidProducts.contains(productId);
    }

    private synchronized Response gateway(String store, String kind, String method, JsonObject body, String token) {
        Account account = mTokens.get(token);
        if (account == null) {
            return json(401, error("Not logged in"));
        }
        boolean success = false;
        if (kind.equals("restorations")) {
            for (JsonElement receipt : body.getAsJsonArray("receipts")) {
                String product = string(receipt.getAsJsonObject(), "product_id");
                if (storeSaysPaid(product)) {
                    success |= own(account, product);
                }
            }
        } else {
            String product = store.equals("google")
                    ? string(body, kind.equals("editions") ? "product_id" : "subscription_id")
                    : skuOfAmazonReceipt(string(body, "purchase_token"));
            if (kind.equals("subscriptions") && method.equals("DELETE")) {
                success = cancel(account, product);
            } else if (storeSaysPaid(product)) {
                success = kind.equals("editions") ? own(account, product)
                        : subscribe(account, product, string(body, "purchase_token"));
            }
        }
        mTickets.add(success ? 1 : 2);
        JsonObject result = new JsonObject();
        result.addProperty("ticket_url", baseUrl() + "v3/tickets/" + mTickets.size() + ".json?auth_token=" + token);
        return json(201, result);
    }

    /** The Amazon stand-in's receipt tokens are "sku:request". */
    private static String skuOfAmazonReceipt(String purchaseToken) {
        return purchaseToken == null || purchaseToken.indexOf(':') < 0 ? null
                : purchaseToken.substring(0, purchaseToken.indexOf(':'));
    }

    private boolean own(Account account, String product) {
        for (String list : new String[] { "editions", "archive" }) {
            for (JsonElement e : mCatalogue.getAsJsonArray(list)) {
                JsonObject edition = e.getAsJsonObject();
                if (product.equals(edition.get("google_product_id").getAsString())
                        || product.equals(edition.get("amazon_sku").getAsString())) {
                    account.owned.add(edition.get("id").getAsLong());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean subscribe(Account account, String product, String purchaseToken) {
        for (JsonElement e : mCatalogue.getAsJsonArray("subscription_types")) {
            JsonObject type = e.getAsJsonObject();
            if (product.equals(type.get("google_product_id").getAsString()) || product.equals(type.get("amazon_sku").getAsString())) {
                long now = System.currentTimeMillis() / 1000;
                JsonObject subscription = new JsonObject();
                subscription.addProperty("subscription_type_id", type.get("id").getAsLong());
                subscription.addProperty("from", now);
                subscription.addProperty("to", now + (type.get("duration_unit").getAsString().equals("months") ? 31 : 366) * 86400L);
                subscription.addProperty("cancelled", false);
                subscription.addProperty("purchase_token", purchaseToken == null ? "" : purchaseToken);
                account.subscriptions.put(type.get("id").getAsLong(), subscription);
                return true;
            }
        }
        return false;
    }

    private boolean cancel(Account account, String product) {
        for (JsonObject subscription : account.subscriptions.values()) {
            JsonObject type = subscriptionType(subscription.get("subscription_type_id").getAsLong());
            if (type != null && type.get("google_product_id").getAsString().equals(product)) {
                subscription.addProperty("cancelled", true);
                return true;
            }
        }
        return false;
    }

    private synchronized Response ticket(int id) {
        if (id < 1 || id > mTickets.size()) {
            return json(404, error("No such ticket"));
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", id);
        ticket.addProperty("status", mTickets.get(id - 1));
        JsonObject result = new JsonObject();
        result.add("ticket", ticket);
        return json(200, result);
    }
}
