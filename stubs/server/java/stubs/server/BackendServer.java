// Stand-in for the app's own backend (the /v3 JSON API) and for the Google geocoding and Places web services;
// its /mbtiles/ map archives stand in for a map renderer: they hold plain one-colour tiles.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.SQLiteDataSource;

/**
 * A small HTTP server on the loopback address, port 80 by default (ApiClient always talks to
 * port 80). Every endpoint the app calls under /v3 works on one generic in-memory store: tables
 * of JSON rows, seeded from stubs/server/seed.json (any table may be seeded) and reloaded by
 * reset(). Answers use the envelope ApiResponseParser reads ({"status":200,"data":...}, lists in
 * data.resultsList with start/resultCount/totalResults); errors are non-200 with {"message":...}.
 * The authtoken query parameter identifies the user; api_sig is accepted as it comes. Counts and
 * per-user fields (stats, love, following, Rate, Like) are worked out from the stored rows on
 * every answer; keys starting with "_" are stored but never shown. /maps/api/... answers the
 * Google geocoding and Places search/details calls from the stored cities and places; /img/...
 * serves uploaded images or a plain one-colour PNG; /mbtiles/<placeId>.mbtiles serves the place's
 * map archive, a renderer stand-in of plain one-colour tiles. Start it with start() or
 * main([port [seed file]]), stop it with stop().
 */
public class BackendServer implements HttpHandler {

    private static final List<String> RATES = Arrays.asList("love", "like", "ok", "dislike");
    private static final List<String> LIKES = Arrays.asList("like", "dislike");
    private static final String[] USER_FIELDS = {"fullname", "email", "web", "about", "city_title", "city_lat",
            "city_lng", "birthday", "gender", "is_private"};
    private static final String[] TRIP_FIELDS = {"title", "text", "date_init", "date_end", "is_private"};
    private static final String[] WISHLIST_FIELDS = {"title", "is_collaborative", "type"};
    private static final String[] PLACE_FIELDS = {"title", "category_id", "lat", "lng", "street", "parent_id",
            "placelevel", "phone", "web", "email", "price", "opening_hours", "text", "google_id", "google_rating",
            "google_url", "google_reference"};
    /** Rows that go with a deleted row: {table, dependent table, its key}. */
    private static final String[][] CASCADE = {{"trips", "trip_places", "trip_id"}, {"trips", "travelers", "trip_id"},
            {"wishlists", "wishlist_places", "wishlist_id"}, {"wishlists", "loves", "wishlist_id"}, {"tips", "likes", "object_id"}};

    private final int port;
    private final File seedFile;
    private HttpServer server;
    private final Map<String, List<JSONObject>> db = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> seq = new HashMap<String, Integer>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** "http://host[:port]" of the request being answered, for image and page URLs. */
    private String base;
    /** The locale of the request being answered ("en" when it sends none). */
    private String locale;

    public BackendServer() {
        this(80);
    }

    public BackendServer(int port) {
        this(port, new File("stubs/server/seed.json"));
    }

    public BackendServer(int port, File seedFile) {
        this.port = port;
        this.seedFile = seedFile;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = args.length > 1 ? new BackendServer(Integer.parseInt(args[0]), new File(args[1]))
                : new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        s.start();
        System.out.println("Backend stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + s.getPort() + " (Ctrl-C stops it)");
    }

    public int getPort() { return port; }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Drops everything stored and loads the seed file again. */
    public synchronized void reset() {
        db.clear();
        seq.clear();
        images.clear();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), "UTF-8"));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONArray a = seed.getJSONArray(table);
                for (int i = 0; i < a.length(); i++)
                    insert(table, a.getJSONObject(i));
            }
            for (JSONObject p : rows("places"))
                if (where("media", "place_id", id(p)).isEmpty())
                    insert("media", new JSONObject().put("place_id", id(p)).put("is_main", 1).put("_file", "place-" + id(p) + ".png"));
            for (JSONObject u : rows("users"))
                if (!u.has("authtoken"))
                    u.put("authtoken", token());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed file " + seedFile.getAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed file " + seedFile.getAbsolutePath(), e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : ex.getLocalAddress().getHostString() + ":" + port);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            locale = empty(q.get("locale")) ? "en" : q.get("locale");
            byte[] body = read(ex.getRequestBody());
            // The Places photo service asks for a maxwidth or maxheight, which is never read here:
            // the photoreference alone picks the bytes, which are sent directly, and an unknown
            // reference gets a 160x120 one-colour PNG rather than an error. Uploaded images are
            // stored under names like "media-1.jpg", so a reference such as "photo…042" from
            // googlePlace never matches one and always gets the placeholder.
            if (path.startsWith("/img/") || path.startsWith("/maps/api/place/photo")) {
                String name = path.startsWith("/img/") ? path.substring(5) : q.get("photoreference");
                out = images.get(name);
                type = out != null ? "image/jpeg" : "image/png";
                out = out != null ? out : png(String.valueOf(name), 160, 120);
            } else if (path.matches("/mbtiles/\\d+\\.mbtiles")) {
                out = mbtiles(row("places", num(path.replaceAll("\\D", ""))));
                type = "application/x-sqlite3";
            } else if (path.startsWith("/maps/api/")) {
                // No key parameter is checked on any /maps/api call, whereas Google's geocoding
                // and Places services answer REQUEST_DENIED without a valid key.
                out = google(path, q).toString().getBytes("UTF-8");
            } else {
                out = api(ex.getRequestMethod(), path, q, body).toString().getBytes("UTF-8");
            }
        } catch (Fail f) {
            code = f.code;
            out = error(code, f.getMessage());
        } catch (Exception e) {
            code = 500;
            out = error(code, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    // ------------------------------------------------------------------ the app's API

    private JSONObject api(String method, String path, Map<String, String> q, byte[] raw) throws Exception {
        if (!path.startsWith("/v3/") || !path.endsWith(".json"))
            throw new Fail(404, "Unknown path " + path);
        // "trips/12/places/7" gives the key "DELETE trips/{}/places/{}" and ids [12, 7]
        String[] segs = path.substring(4, path.length() - 5).split("/");
        List<Integer> ids = new ArrayList<Integer>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < segs.length; i++) {
            boolean number = segs[i].matches("\\d+");
            if (number)
                ids.add(Integer.valueOf(segs[i]));
            key.append(i > 0 ? "/" : "").append(number ? "{}" : segs[i]);
        }
        String table = segs[0];
        JSONObject b = parse(raw);
        JSONObject me = empty(q.get("authtoken")) ? null : first("users", "authtoken", q.get("authtoken"));
        int mid = me == null ? -1 : id(me);
        boolean on = "POST".equals(method);

        switch (key.toString()) {
            // ---- users and sign-in
            case "GET auth/signin": {
                JSONObject u = first("users", "email", lower(q.get("login")));
                u = u != null ? u : first("users", "username", q.get("login"));
                if (u == null || !u.optString("_password").equals(q.get("password")))
                    throw new Fail(401, "Wrong e-mail or password");
                claimInvites(u, q.get("facebook_request_id"));
                return ok(user(u, u));
            }
            case "POST auth/signup": {
                String email = lower(str(b, "email"));
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))
                    throw new Fail(400, "Please enter a valid e-mail");
                if (empty(str(b, "password")))
                    throw new Fail(400, "Please enter a password");
                if (first("users", "email", email) != null)
                    throw new Fail(409, "This e-mail is already registered");
                JSONObject u = insert("users", set(new JSONObject(), b, USER_FIELDS).put("email", email).put("is_private", 0)
                        .put("username", email.substring(0, email.indexOf('@'))).put("_password", str(b, "password"))
                        .put("authtoken", token()));
                claimInvites(u, str(b, "facebook_request_id"));
                return ok(user(u, u));
            }
            case "GET auth/password":
                if (first("users", "email", lower(q.get("login"))) == null && first("users", "username", q.get("login")) == null)
                    throw new Fail(404, "No account uses this e-mail");
                return ok(null).put("message", "We have sent you an e-mail to reset your password");
            case "GET auth/connect/twitter":
            case "GET auth/connect/facebook": {
                // signs in the user who linked this token, else links it to the signed-in user, else makes a user
                String service = segs[2], tok = q.get("twitter".equals(service) ? "oauth_token" : "access_token");
                if (empty(tok))
                    throw new Fail(400, "The " + service + " sign-in gave no token");
                JSONObject u = first("users", "_" + service, tok);
                u = u != null ? u : me != null ? me : insert("users", new JSONObject().put("fullname", service + " user")
                        .put("email", "").put("city_title", "").put("is_private", 0).put("authtoken", token()));
                u.put("_" + service, tok).put(service, new JSONObject().put("id", tok));
                claimInvites(u, q.get("facebook_request_id"));
                return ok(user(u, u));
            }
            case "GET users": {
                List<JSONObject> us = new ArrayList<JSONObject>();
                String s = lower(q.get("s"));
                for (JSONObject u : rows("users"))
                    if ((!q.containsKey("follower_id") || find("follows", "user_id", id(u), "follower_id", num(q.get("follower_id"))) != null)
                            && (s == null || lower(u.optString("fullname") + " " + u.optString("username") + " " + u.optString("email")).contains(s)))
                        us.add(u);
                return list(us, q, table, me);
            }
            case "GET users/{}": return ok(user(row("users", ids.get(0)), me));
            case "PUT users/{}": {
                JSONObject u = own(row("users", ids.get(0)), me, "id");
                String email = lower(str(b, "email"));
                if (!empty(email) && first("users", "email", email) != null && first("users", "email", email) != u)
                    throw new Fail(409, "This e-mail is already registered");
                if (!empty(email))
                    b.put("email", email);
                return ok(user(touch(set(u, b, USER_FIELDS)), me));
            }
            case "PUT users/{}/photo": {
                JSONObject u = own(row("users", ids.get(0)), me, "id");
                return ok(user(touch(u.put("_photo", image(str(b, "image"), "user-" + id(u)))), me));
            }
            case "POST users/{}/follow":
            case "DELETE users/{}/follow": {
                JSONObject u = row("users", ids.get(0));
                if (id(u) == id(need(me)))
                    throw new Fail(400, "You cannot follow yourself");
                // following a private user only asks for it
                toggle(on && n(u, "is_private") == 1 ? "follow_requests" : "follows", "user_id", id(u), "follower_id", mid, on);
                return ok(user(u, me));
            }

            // ---- trips
            case "GET trips": {
                int uid = q.containsKey("user_id") ? num(q.get("user_id")) : id(need(me));
                List<JSONObject> ts = new ArrayList<JSONObject>();
                for (JSONObject t : rows("trips"))
                    if (travels(t, uid) && canSee(t, mid))
                        ts.add(0, t);
                return list(ts, q, table, me);
            }
            case "POST trips": {
                // the owner is the trip's first traveler, listed with the others
                JSONObject t = insert("trips", titled(set(new JSONObject().put("user_id", id(need(me))).put("is_private", 0), b, TRIP_FIELDS)));
                insert("travelers", new JSONObject().put("trip_id", id(t)).put("user_id", id(me)).put("service", "user"));
                return ok(trip(t));
            }
            case "GET trips/{}":
                return ok(trip(visible(row("trips", ids.get(0)), mid)));
            case "PUT trips/{}": return ok(trip(touch(titled(set(member(row("trips", ids.get(0)), me), b, TRIP_FIELDS)))));
            case "GET trips/{}/places":
                return list(filterPlaces(placesOf("trip_places", "trip_id", id(visible(row("trips", ids.get(0)), mid))), q), q, "places", me);
            case "POST trips/{}/places": {
                // a place joins with its city
                JSONObject t = member(row("trips", ids.get(0)), me);
                for (int pid : ids(b)) {
                    JSONObject city = ancestor(row("places", pid), "city");
                    if (city != null)
                        link("trip_places", "trip_id", id(t), "place_id", id(city));
                    link("trip_places", "trip_id", id(t), "place_id", pid);
                }
                return ok(trip(touch(t)));
            }
            case "DELETE trips/{}/places/{}": {
                // a city leaves with its places
                JSONObject t = member(row("trips", ids.get(0)), me);
                for (JSONObject r : where("trip_places", "trip_id", id(t))) {
                    JSONObject p = get("places", n(r, "place_id"));
                    if (n(r, "place_id") == ids.get(1) || p != null && isUnder(p, ids.get(1)))
                        rows("trip_places").remove(r);
                }
                touch(t);
                return ok(null);
            }
            case "GET trips/{}/places/suggestions": {
                // the cities not yet in the trip, nearest to its first city first
                List<JSONObject> in = placesOf("trip_places", "trip_id", id(visible(row("trips", ids.get(0)), mid)));
                List<JSONObject> cities = new ArrayList<JSONObject>();
                JSONObject ref = null;
                for (JSONObject p : in)
                    ref = ref == null && level(p, "city") ? p : ref;
                for (JSONObject p : rows("places"))
                    if (level(p, "city") && !in.contains(p))
                        cities.add(p);
                return list(sort(cities, ref == null ? "top" : "distance", coords(ref)), q, "places", me);
            }
            case "GET trips/{}/travelers":
                return list(where("travelers", "trip_id", id(visible(row("trips", ids.get(0)), mid))), q, "travelers", me);
            case "POST trips/{}/travelers": {
                JSONObject t = member(row("trips", ids.get(0)), me);
                JSONObject tr = set(new JSONObject().put("trip_id", id(t)).put("service", "user"), b, "user_id", "service",
                        "user_data", "fullname", "photo_url", "facebook_id");
                // an e-mail invitation to a known address invites that user
                JSONObject u = tr.has("user_id") ? row("users", n(tr, "user_id"))
                        : "email".equals(str(tr, "service")) ? first("users", "email", lower(str(tr, "user_data"))) : null;
                if (u != null && travels(t, id(u)))
                    throw new Fail(409, u.optString("fullname") + " already travels on this trip");
                if (u == null && empty(str(tr, "user_data")))
                    throw new Fail(400, "Nobody to invite");
                if (u != null)
                    tr.put("user_id", id(u)).put("fullname", empty(str(tr, "fullname")) ? u.opt("fullname") : tr.opt("fullname"));
                return ok(traveler(insert("travelers", tr)));
            }
            case "DELETE trips/{}/travelers/{}": {
                JSONObject tr = row("travelers", ids.get(1));
                if (n(tr, "trip_id") != id(own(row("trips", ids.get(0)), me, "user_id")))
                    throw new Fail(404, "No such traveler on this trip");
                rows("travelers").remove(tr);
                return ok(null);
            }
            case "DELETE trips/{}/travelers": {
                JSONObject tr = find("travelers", "trip_id", ids.get(0), "user_id", id(need(me)));
                if (tr == null)
                    throw new Fail(404, "You do not travel on this trip");
                rows("travelers").remove(tr);
                return ok(null);
            }

            // ---- wishlists
            case "GET wishlists": {
                List<JSONObject> ws = new ArrayList<JSONObject>();
                for (JSONObject w : rows("wishlists"))
                    if ((!q.containsKey("created_by") || n(w, "user_id") == num(q.get("created_by")))
                            && (!q.containsKey("loved_by") || find("loves", "wishlist_id", id(w), "user_id", num(q.get("loved_by"))) != null)
                            && (!q.containsKey("area_id") || holdsPlaceIn(w, num(q.get("area_id")))))
                        ws.add(0, w);
                return list(ws, q, table, me);
            }
            case "POST wishlists":
                return ok(wishlist(insert("wishlists", titled(set(new JSONObject().put("user_id", id(need(me)))
                        .put("is_collaborative", 0), b, WISHLIST_FIELDS))), me));
            case "GET wishlists/{}": return ok(wishlist(row("wishlists", ids.get(0)), me));
            case "PUT wishlists/{}":
                return ok(wishlist(touch(titled(set(own(row("wishlists", ids.get(0)), me, "user_id"), b, WISHLIST_FIELDS))), me));
            case "GET wishlists/{}/places":
                return list(placesOf("wishlist_places", "wishlist_id", id(row("wishlists", ids.get(0)))), q, "places", me);
            case "POST wishlists/{}/places": {
                JSONObject w = editor(row("wishlists", ids.get(0)), me);
                for (int pid : ids(b)) {
                    JSONObject r = link("wishlist_places", "wishlist_id", id(w), "place_id", id(row("places", pid)));
                    if (!r.has("added_by"))
                        r.put("added_by", mid);
                }
                return ok(wishlist(touch(w), me));
            }
            case "DELETE wishlists/{}/places/{}": {
                JSONObject w = editor(row("wishlists", ids.get(0)), me);
                rows("wishlist_places").remove(find("wishlist_places", "wishlist_id", id(w), "place_id", ids.get(1)));
                touch(w);
                return ok(null);
            }
            case "POST wishlists/{}/love":
            case "DELETE wishlists/{}/love": {
                JSONObject w = row("wishlists", ids.get(0));
                toggle("loves", "wishlist_id", id(w), "user_id", id(need(me)), on);
                return ok(wishlist(w, me));
            }
            case "GET wishlists/discover": {
                // the wishlists that hold places, most loved first
                final Map<JSONObject, Integer> loves = new IdentityHashMap<JSONObject, Integer>();
                for (JSONObject w : rows("wishlists"))
                    if (!where("wishlist_places", "wishlist_id", id(w)).isEmpty())
                        loves.put(w, where("loves", "wishlist_id", id(w)).size());
                List<JSONObject> ws = new ArrayList<JSONObject>(rows("wishlists"));
                ws.retainAll(loves.keySet());
                Collections.sort(ws, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject c) { return loves.get(c) - loves.get(a); }
                });
                return list(ws, q, table, me);
            }

            // ---- places, categories, offers
            case "GET places": return list(filterPlaces(rows("places"), q), q, table, me);
            case "POST places": {
                JSONObject p = titled(set(new JSONObject().put("user_id", id(need(me))).put("placelevel", "poi"), b, PLACE_FIELDS));
                if (n(p, "parent_id") > 0)
                    row("places", n(p, "parent_id"));
                return ok(place(insert("places", p), mid));
            }
            case "GET places/{}": return ok(place(row("places", ids.get(0)), mid));
            case "PUT places/{}":
                need(me);
                return ok(place(touch(titled(set(row("places", ids.get(0)), b, PLACE_FIELDS))), mid));
            case "GET places/{}/near": {
                JSONObject c = row("places", ids.get(0));
                List<JSONObject> ps = new ArrayList<JSONObject>();
                for (JSONObject p : rows("places"))
                    if (p != c && level(p, c.optString("placelevel")))
                        ps.add(p);
                return list(sort(ps, "distance", coords(c)), q, "places", me);
            }
            case "GET places/discover": {
                // cities and places nearest to the given point or the user's city, else the best
                double[] at = q.containsKey("lat") ? new double[]{dbl(q.get("lat")), dbl(q.get("lng"))} : home(me);
                List<JSONObject> ps = new ArrayList<JSONObject>();
                for (JSONObject p : rows("places"))
                    if (level(p, "city") || level(p, "poi"))
                        ps.add(p);
                return list(sort(ps, at == null ? "top" : "distance", at), q, "places", me);
            }
            case "GET places/getaways": {
                // the other cities, nearest to the user's city first ("Lisbon, Portugal" leaves Lisbon out)
                List<JSONObject> ps = new ArrayList<JSONObject>();
                for (JSONObject p : rows("places"))
                    if (level(p, "city") && (me == null || !p.optString("title").equalsIgnoreCase(me.optString("city_title").split(",")[0].trim())))
                        ps.add(p);
                return list(sort(ps, home(me) == null ? "top" : "distance", home(me)), q, "places", me);
            }
            case "GET places/hunch": {
                // the best places the user has neither rated nor set aside
                Set<String> skip = new HashSet<String>(Arrays.asList(String.valueOf(q.get("exclude")).split(",")));
                List<JSONObject> ps = new ArrayList<JSONObject>();
                for (JSONObject p : rows("places"))
                    if (level(p, "poi") && !skip.contains(String.valueOf(id(p))) && find("rates", "user_id", mid, "place_id", id(p)) == null
                            && find("excludes", "user_id", mid, "place_id", id(p)) == null)
                        ps.add(p);
                return list(sort(ps, "top", null), q, "places", me);
            }
            case "POST places/hunch/{}/exclude":
                link("excludes", "user_id", id(need(me)), "place_id", id(row("places", ids.get(0))));
                return ok(null);
            case "GET places/user/{}/rates":
            case "GET places/user/{}/wishes": {
                // the places the user rated, or those in the user's wishlists, each with the user's Rate
                JSONObject u = row("users", ids.get(0));
                Set<JSONObject> ps = new LinkedHashSet<JSONObject>();
                if (segs[3].equals("rates"))
                    ps.addAll(placesOf("rates", "user_id", id(u)));
                else
                    for (JSONObject w : where("wishlists", "user_id", id(u)))
                        ps.addAll(placesOf("wishlist_places", "wishlist_id", id(w)));
                return list(new ArrayList<JSONObject>(ps), q, "places", u);
            }
            case "GET categories": return list(rows("categories"), q, table, me);
            case "GET offers":
                return list(where("offers", "place_id", num(q.get("place_id"))), q, table, me);

            // ---- tips, rates, likes, media, flags
            case "GET tips": {
                List<String> locales = q.containsKey("locales") ? Arrays.asList(q.get("locales").split(",")) : null;
                List<JSONObject> ts = new ArrayList<JSONObject>();
                for (JSONObject t : where("tips", "place_id", num(q.get("place_id"))))
                    if (locales == null || locales.contains(t.optString("locale")))
                        ts.add(0, t);
                return list(ts, q, table, me);
            }
            case "POST tips": {
                JSONObject t = texted(set(new JSONObject().put("user_id", id(need(me)))
                        .put("locale", empty(q.get("locale")) ? "en" : q.get("locale")), b, "text", "place_id"));
                row("places", n(t, "place_id"));
                return ok(tip(insert("tips", t), me));
            }
            case "PUT tips/{}": return ok(tip(touch(texted(set(own(row("tips", ids.get(0)), me, "user_id"), b, "text"))), me));
            case "POST rates": {
                JSONObject r = link("rates", "user_id", id(need(me)), "place_id", id(row("places", n(b, "place_id"))));
                return ok(touch(r.put("value", oneOf(b, RATES))));
            }
            case "POST likes": {
                JSONObject l = link("likes", "user_id", id(need(me)), "object_id", id(row("tips", n(b, "object_id"))));
                return ok(touch(l.put("object_model", "Tip").put("value", oneOf(b, LIKES))));
            }
            case "PUT rates/{}":
            case "PUT likes/{}":
                return ok(touch(own(row(table, ids.get(0)), me, "user_id").put("value", oneOf(b, "rates".equals(table) ? RATES : LIKES))));
            case "DELETE trips/{}":
            case "DELETE wishlists/{}":
            case "DELETE tips/{}":
            case "DELETE rates/{}":
            case "DELETE likes/{}": {
                JSONObject r = own(row(table, ids.get(0)), me, "user_id");
                rows(table).remove(r);
                for (String[] c : CASCADE)
                    if (c[0].equals(table))
                        rows(c[1]).removeAll(where(c[1], c[2], id(r)));
                return ok(null);
            }
            case "GET media": return list(photosOf(num(q.get("place_id"))), q, table, me);
            case "POST media": {
                // a new main photo takes over from the old one
                JSONObject p = row("places", n(b, "place_id"));
                String author = empty(str(b, "author_fullname")) ? need(me).optString("fullname") : str(b, "author_fullname");
                JSONObject m = new JSONObject().put("place_id", id(p)).put("user_id", id(need(me))).put("is_main", n(b, "is_main") == 1 ? 1 : 0)
                        .put("original_url", str(b, "original_url")).put("_file", image(str(b, "image"), "media"))
                        .put("author", new JSONObject().put("name", author).put("url", str(b, "author_url")));
                for (JSONObject other : where("media", "place_id", id(p)))
                    other.put("is_main", n(m, "is_main") == 1 ? 0 : n(other, "is_main"));
                return ok(photo(insert("media", m)));
            }
            case "POST flags": {
                JSONObject f = set(new JSONObject().put("user_id", mid), b, "object_model", "object_id", "type", "text");
                if (empty(str(f, "object_model")))
                    throw new Fail(400, "Nothing to report");
                return ok(insert("flags", f)).put("message", "Thank you, we will look into it");
            }
            default:
                throw new Fail(404, "Unknown endpoint " + key);
        }
    }

    // ------------------------------------------------------------------ Google web services

    private JSONObject google(String path, Map<String, String> q) throws JSONException {
        JSONArray results = new JSONArray();
        if (path.startsWith("/maps/api/geocode/")) {
            // components=locality:<city>, or address=<text>: the stored cities whose name holds it
            String c = q.get("components");
            // Google's geocoder resolves any address and several pipe-separated component filters;
            // here only the text after the first colon is kept. For "country:ES|locality:Madrid"
            // the search text becomes "es|locality:madrid", which matches no stored city title.
            String city = String.valueOf(lower(c != null ? c.substring(c.indexOf(':') + 1) : q.get("address"))).trim();
            // Only stored places of level city whose title contains the text are returned, so an
            // address of a street or a place gives ZERO_RESULTS even where Google would find it.
            for (JSONObject p : rows("places"))
                if (level(p, "city") && lower(p.optString("title")).contains(city))
                    results.put(googlePlace(p, false));
        } else if (path.startsWith("/maps/api/place/textsearch/")) {
            // query: the stored places whose name and city hold every word, nearest to location first
            String[] words = String.valueOf(lower(q.get("query"))).trim().split("\\s+");
            String[] loc = String.valueOf(q.get("location")).split(",");
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject p : rows("places")) {
                String text = lower(p.optString("title") + " " + belongsTo(p));
                boolean all = level(p, "poi");
                for (String w : words)
                    all &= text.contains(w);
                if (all)
                    found.add(p);
            }
            // When location is not exactly "lat,lng", at is null and sort adds no keys, so the
            // matches stay in stored order; a radius parameter is never read.
            for (JSONObject p : sort(found, "distance", loc.length == 2 ? new double[]{dbl(loc[0]), dbl(loc[1])} : null))
                results.put(googlePlace(p, false));
        } else if (path.startsWith("/maps/api/place/details/")) {
            String ref = q.containsKey("placeid") ? q.get("placeid") : q.get("reference");
            // Details do not take Google's opaque ids: every digit in placeid or reference is kept
            // and read as our id. So "gp42" and "ref" followed by zeros and 42 both give place 42,
            // and a reference with no digits gives -1, which finds nothing.
            JSONObject p = ref == null ? null : get("places", num(ref.replaceAll("\\D", "")));
            // Without placeid or reference Google answers INVALID_REQUEST, but here p is null and
            // the status is NOT_FOUND. Putting null makes org.json drop the "result" key, so the
            // answer carries no result at all.
            return new JSONObject().put("status", p == null ? "NOT_FOUND" : "OK").put("result", p == null ? null : googlePlace(p, true))
                    .put("html_attributions", new JSONArray());
        } else {
            // Any other /maps/api path gets status INVALID_REQUEST inside an HTTP 200 answer, with
            // an empty results array.
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", results);
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results)
                .put("html_attributions", new JSONArray());
    }

    /** A stored place in Google's shape; its Google ids carry our id, so details can find it again. */
    private JSONObject googlePlace(JSONObject p, boolean details) throws JSONException {
        int id = id(p);
        JSONArray parts = new JSONArray();
        JSONObject city = level(p, "city") ? p : ancestor(p, "city"), country = ancestor(p, "country");
        if (city != null)
            parts.put(new JSONObject().put("long_name", city.opt("title")).put("short_name", city.opt("title"))
                    .put("types", new JSONArray().put("locality").put("political")));
        if (country != null)
            parts.put(new JSONObject().put("long_name", country.opt("title")).put("short_name", country.opt("title"))
                    .put("types", new JSONArray().put("country").put("political")));
        String head = level(p, "poi") ? str(p, "street") : str(p, "title"), above = belongsTo(p);
        // Google's ids and references are opaque strings; these are built from our id and nothing
        // else. Id 42 gives "g42", "gp42" and a 40-character reference of "ref" plus 42
        // zero-padded to 37 digits, which details turns back into 42.
        JSONObject g = new JSONObject().put("id", "g" + id).put("place_id", "gp" + id)
                .put("reference", String.format(Locale.ROOT, "ref%037d", id)).put("name", p.opt("title"))
                .put("formatted_address", empty(head) ? above : above.isEmpty() ? head : head + ", " + above)
                .put("address_components", parts).put("types", new JSONArray().put(level(p, "poi") ? "establishment" : "locality"))
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.optDouble("lat", 0)).put("lng", p.optDouble("lng", 0))));
        if (level(p, "poi"))
            g.put("rating", Math.round(grade(p) * 5) / 10.0).put("photos", new JSONArray().put(new JSONObject()
                    .put("photo_reference", String.format(Locale.ROOT, "photo%035d", id)).put("width", 160).put("height", 120)
                    .put("html_attributions", new JSONArray().put("<a href=\"" + base + "/places/" + id + "\">" + p.optString("title") + "</a>"))));
        // Only phone, website and url are added for details, and phone and website come out null
        // (so absent) when the place has none; Google's other detail fields, such as opening hours
        // or reviews, are never sent.
        if (details)
            g.put("international_phone_number", str(p, "phone")).put("website", str(p, "web")).put("url", base + "/places/" + id);
        return g;
    }

    // ------------------------------------------------------------------ how rows are shown

    private JSONObject show(String table, JSONObject r, JSONObject me) throws JSONException {
        switch (table) {
            case "users": return user(r, me);
            case "places": return place(r, me == null ? -1 : id(me));
            case "trips": return trip(r);
            case "wishlists": return wishlist(r, me);
            case "tips": return tip(r, me);
            case "travelers": return traveler(r);
            case "media": return photo(r);
            default: return shown(r);
        }
    }

    private JSONObject user(JSONObject u, JSONObject me) throws JSONException {
        JSONObject o = shown(u);
        int id = id(u), trips = 0;
        if (me != u)
            o.remove("authtoken");
        Set<Integer> places = new HashSet<Integer>(), cities = new HashSet<Integer>(), countries = new HashSet<Integer>();
        for (JSONObject p : placesOf("rates", "user_id", id)) {
            addId(level(p, "poi") ? p : null, places);
            addId(level(p, "city") ? p : ancestor(p, "city"), cities);
            addId(level(p, "country") ? p : ancestor(p, "country"), countries);
        }
        Set<Integer> wishes = new HashSet<Integer>();
        for (JSONObject w : where("wishlists", "user_id", id))
            for (JSONObject p : placesOf("wishlist_places", "wishlist_id", id(w)))
                wishes.add(id(p));
        for (JSONObject t : rows("trips"))
            trips += travels(t, id) ? 1 : 0;
        int wishlists = where("wishlists", "user_id", id).size();
        // a user who has no wishlist yet is sent through the first-wishlist screens
        return o.put("photo", brief(id).opt("photo")).put("url", brief(id).opt("url")).put("initial_flow", wishlists > 0 ? 1 : 0)
                .put("following", me != null && find("follows", "user_id", id, "follower_id", id(me)) != null ? 1 : 0)
                .put("follow_requested", me != null && find("follow_requests", "user_id", id, "follower_id", id(me)) != null ? 1 : 0)
                .put("stats", new JSONObject().put("trip_count", trips).put("wishlist_count", wishlists)
                        .put("love_wishlist_count", where("loves", "user_id", id).size())
                        .put("follower_count", where("follows", "user_id", id).size())
                        .put("following_count", where("follows", "follower_id", id).size())
                        .put("country_count", countries.size()).put("city_count", cities.size())
                        .put("place_count", places.size()).put("wish_count", wishes.size()));
    }

    /** The few user fields shown inside other objects. */
    private JSONObject brief(int uid) throws JSONException {
        JSONObject u = get("users", uid);
        return u == null ? null : new JSONObject().put("id", uid).put("fullname", u.opt("fullname"))
                .put("username", u.opt("username")).put("city_title", u.opt("city_title")).put("url", base + "/users/" + uid)
                .put("photo", base + "/img/" + (u.has("_photo") ? u.optString("_photo") : "user-" + uid + ".png"));
    }

    /** A place, with the Rate given to it by the user rater (-1: none). */
    private JSONObject place(JSONObject p, int rater) throws JSONException {
        JSONObject o = shown(p);
        int id = id(p), tipsInLocale = 0, children = 0, attractions = 0, restaurants = 0, experiences = 0, regions = 0;
        // offer_count: the place's offers and those of the places under it (a city's "places with offers")
        int offers = where("offers", "place_id", id).size();
        o.remove("category_id");
        o.remove("grade");
        o.remove("user_id");
        int[] rates = new int[RATES.size()];
        for (JSONObject r : where("rates", "place_id", id))
            rates[Math.max(RATES.indexOf(r.optString("value")), 0)]++;
        // tip_count: the place's tips in the request's locale; tip_total_count: in every locale
        for (JSONObject t : where("tips", "place_id", id))
            tipsInLocale += locale.equals(t.optString("locale")) ? 1 : 0;
        for (JSONObject c : rows("places")) {
            if (!isUnder(c, id))
                continue;
            // categories 1, 2 and 3 (and their children) are attractions, restaurants and experiences
            int cat = n(c, "category_id"), parent = n(get("categories", cat), "parent_id"), root = !level(c, "poi") ? 0 : parent > 0 ? parent : cat;
            children += n(c, "parent_id") == id ? 1 : 0;
            regions += level(c, "region") ? 1 : 0;
            attractions += root == 1 ? 1 : 0;
            restaurants += root == 2 ? 1 : 0;
            experiences += root == 3 ? 1 : 0;
            offers += where("offers", "place_id", id(c)).size();
        }
        // wishlist_count: the wishlists that hold the place or a place under it, as GET wishlists.json?area_id= lists them
        int wishlists = 0;
        for (JSONObject w : rows("wishlists"))
            wishlists += holdsPlaceIn(w, id) ? 1 : 0;
        JSONArray photos = new JSONArray();
        for (JSONObject m : photosOf(id))
            photos.put(photo(m));
        if (p.has("google_id"))
            o.put("services", new JSONObject().put("google", new JSONObject().put("id", p.opt("google_id")).put("url", p.opt("google_url"))));
        return o.put("Category", get("categories", n(p, "category_id"))).put("belongs_to", belongsTo(p))
                .put("User", brief(n(p, "user_id"))).put("url", base + "/places/" + id).put("photos", photos)
                .put("Rate", rater > 0 ? find("rates", "user_id", rater, "place_id", id) : null)
                .put("stats", new JSONObject().put("grade", grade(p)).put("user_count", rates[0] + rates[1] + rates[2] + rates[3])
                        .put("tip_count", tipsInLocale).put("tip_total_count", where("tips", "place_id", id).size())
                        .put("children_count", children).put("attraction_count", attractions).put("restaurant_count", restaurants)
                        .put("experience_count", experiences).put("region_count", regions).put("wishlist_count", wishlists)
                        .put("offer_count", offers).put("media_count", where("media", "place_id", id).size())
                        .put("rate_summary", new JSONObject().put("love_count", rates[0]).put("like_count", rates[1])
                                .put("ok_count", rates[2]).put("dislike_count", rates[3])));
    }

    private JSONObject trip(JSONObject t) throws JSONException {
        JSONObject o = shown(t);
        int id = id(t), cities = 0;
        for (JSONObject p : placesOf("trip_places", "trip_id", id))
            cities += level(p, "city") ? 1 : 0;
        if (t.has("date_init") && t.has("date_end"))
            o.put("days", ChronoUnit.DAYS.between(LocalDate.parse(str(t, "date_init")), LocalDate.parse(str(t, "date_end"))) + 1);
        // the app appends "<w>x<h>.png" to the two map URLs
        return o.put("User", brief(n(t, "user_id"))).put("url", base + "/trips/" + id)
                .put("mapbox_bg_url", base + "/img/trip-" + id + "-bg-").put("mapbox_thumb_url", base + "/img/trip-" + id + "-thumb-")
                .put("stats", new JSONObject().put("city_count", cities).put("user_count", where("travelers", "trip_id", id).size()));
    }

    private JSONObject wishlist(JSONObject w, JSONObject me) throws JSONException {
        JSONObject o = shown(w);
        int id = id(w), owner = n(w, "user_id"), visited = 0;
        Set<Integer> cities = new HashSet<Integer>(), users = new HashSet<Integer>(Collections.singleton(owner));
        for (JSONObject r : where("wishlist_places", "wishlist_id", id))
            addId(get("users", n(r, "added_by")), users);
        JSONArray photos = new JSONArray();
        List<JSONObject> places = placesOf("wishlist_places", "wishlist_id", id);
        for (JSONObject p : places) {
            addId(level(p, "city") ? p : ancestor(p, "city"), cities);
            visited += find("rates", "user_id", owner, "place_id", id(p)) != null ? 1 : 0;
            List<JSONObject> ph = photosOf(id(p));
            if (!ph.isEmpty() && photos.length() < 4)
                photos.put(photo(ph.get(0)));
        }
        return o.put("User", brief(owner)).put("url", base + "/wishlists/" + id).put("photos", photos)
                .put("love", me != null && find("loves", "wishlist_id", id, "user_id", id(me)) != null ? 1 : 0)
                .put("stats", new JSONObject().put("place_count", places.size()).put("city_count", cities.size())
                        .put("love_count", where("loves", "wishlist_id", id).size()).put("user_count", users.size())
                        .put("visited_count", visited));
    }

    private JSONObject tip(JSONObject t, JSONObject me) throws JSONException {
        int id = id(t), likes = 0, dislikes = 0;
        for (JSONObject l : where("likes", "object_id", id)) {
            likes += "like".equals(l.optString("value")) ? 1 : 0;
            dislikes += "dislike".equals(l.optString("value")) ? 1 : 0;
        }
        return shown(t).put("User", brief(n(t, "user_id"))).put("Place", new JSONObject().put("id", n(t, "place_id")))
                .put("Like", me != null ? find("likes", "user_id", id(me), "object_id", id) : null)
                .put("stats", new JSONObject().put("like_count", likes).put("dislike_count", dislikes).put("grade", likes - dislikes));
    }

    private JSONObject traveler(JSONObject tr) throws JSONException {
        return shown(tr).put("User", tr.has("user_id") ? brief(n(tr, "user_id")) : null);
    }

    private JSONObject photo(JSONObject m) throws JSONException {
        String url = base + "/img/" + m.optString("_file");
        JSONObject o = shown(m).put("stats", new JSONObject().put("vote_count", 0))
                .put("sizes", new JSONObject().put("thumb", url).put("list", url).put("mobile", url).put("web", url));
        return m.has("author") ? o : o.put("author", new JSONObject().put("name", "Seed photo").put("url", base));
    }

    /** A copy without the stored-only keys (those starting with "_"). */
    private static JSONObject shown(JSONObject r) throws JSONException {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_"))
                keys.add(k);
        }
        return new JSONObject(r, keys.toArray(new String[0]));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 200).put("message", "OK").put("data", data);
    }

    /** The page start/num of the rows, shown as the table's rows are. */
    private JSONObject list(List<JSONObject> all, Map<String, String> q, String table, JSONObject me) throws JSONException {
        int start = Math.max(0, num(q.get("start")));
        int count = q.containsKey("num") ? Math.max(0, num(q.get("num"))) : all.size();
        JSONArray a = new JSONArray();
        for (int i = start; i < all.size() && i - start < count; i++)
            a.put(show(table, all.get(i), me));
        return ok(new JSONObject().put("start", start).put("resultCount", a.length()).put("totalResults", all.size())
                .put("resultsList", a));
    }

    private static byte[] error(int code, String message) throws IOException {
        try {
            return new JSONObject().put("status", code).put("message", message).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ the generic store

    private List<JSONObject> rows(String table) {
        if (!db.containsKey(table))
            db.put(table, new ArrayList<JSONObject>());
        return db.get(table);
    }

    private JSONObject insert(String table, JSONObject r) throws JSONException {
        int last = seq.containsKey(table) ? seq.get(table) : 0, id = r.has("id") ? id(r) : last + 1;
        long now = System.currentTimeMillis() / 1000;
        seq.put(table, Math.max(id, last));
        r.put("id", id).put("created", r.has("created") ? r.opt("created") : now).put("updated", r.has("updated") ? r.opt("updated") : now);
        rows(table).add(r);
        return r;
    }

    /** The rows whose key k holds v (compared as text). */
    private List<JSONObject> where(String table, String k, Object v) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : rows(table))
            if (String.valueOf(v).equals(String.valueOf(r.opt(k))))
                out.add(r);
        return out;
    }

    private JSONObject first(String table, String k, Object v) {
        List<JSONObject> l = where(table, k, v);
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject find(String table, String k1, int v1, String k2, int v2) {
        for (JSONObject r : where(table, k1, v1))
            if (n(r, k2) == v2)
                return r;
        return null;
    }

    private JSONObject get(String table, int id) { return first(table, "id", id); }

    /** The row, or a 404 answer. */
    private JSONObject row(String table, int id) {
        JSONObject r = get(table, id);
        if (r == null)
            throw new Fail(404, "No such " + table.replaceAll("s$", "") + " (" + id + ")");
        return r;
    }

    /** The relation row joining the two ids, made when missing. */
    private JSONObject link(String table, String k1, int v1, String k2, int v2) throws JSONException {
        JSONObject r = find(table, k1, v1, k2, v2);
        return r != null ? r : insert(table, new JSONObject().put(k1, v1).put(k2, v2));
    }

    private void toggle(String table, String k1, int v1, String k2, int v2, boolean on) throws JSONException {
        if (on)
            link(table, k1, v1, k2, v2);
        else
            rows(table).remove(find(table, k1, v1, k2, v2));
    }

    /** Copies the given body keys into the row, as numbers where the app reads numbers. */
    private static JSONObject set(JSONObject row, JSONObject b, String... keys) throws JSONException {
        for (String k : keys) {
            if (!b.has(k))
                continue;
            String s = str(b, k);
            Object v = s == null ? null : b.opt(k);
            if (s != null && k.matches("(category|parent|place|user|object)_id|is_.*"))
                v = num(s);
            else if (s != null && k.matches("(city_)?(lat|lng)"))
                v = dbl(s);
            else if (s != null && "price".equals(k))
                v = new JSONObject().put("text", s);
            else if (s != null && k.matches("date_.*|birthday") && !s.matches("\\d{4}-\\d{2}-\\d{2}"))
                v = null;
            row.put(k, v);
        }
        return row;
    }

    private static JSONObject touch(JSONObject r) throws JSONException { return r.put("updated", System.currentTimeMillis() / 1000); }

    // ------------------------------------------------------------------ places

    private List<JSONObject> filterPlaces(List<JSONObject> in, Map<String, String> q) {
        int parent = num(q.get("parent_id")), cat = num(q.get("category_id"));
        String level = q.get("placelevel"), s = lower(q.get("s"));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : in) {
            int pc = n(p, "category_id");
            if ((parent <= 0 || isUnder(p, parent)) && (cat <= 0 || pc == cat || n(get("categories", pc), "parent_id") == cat)
                    && (level == null || level(p, level)) && (s == null || lower(p.optString("title")).contains(s))
                    && (!"1".equals(q.get("with_offers")) || !where("offers", "place_id", id(p)).isEmpty()))
                out.add(p);
        }
        double[] at = q.containsKey("lat") ? new double[]{dbl(q.get("lat")), dbl(q.get("lng"))} : coords(get("places", parent));
        return sort(out, q.get("order"), at);
    }

    /** Orders by "title", "top" (grade, then rates and wishlists) or "distance" from at; else as stored. */
    private List<JSONObject> sort(List<JSONObject> ps, String order, double[] at) {
        List<JSONObject> out = new ArrayList<JSONObject>(ps);
        final Map<JSONObject, Comparable<?>> key = new IdentityHashMap<JSONObject, Comparable<?>>();
        for (JSONObject p : out) {
            double dx = at == null ? 0 : (p.optDouble("lng", 0) - at[1]) * Math.cos(Math.toRadians(at[0]));
            double dy = at == null ? 0 : p.optDouble("lat", 0) - at[0];
            if ("title".equals(order))
                key.put(p, lower(p.optString("title")));
            else if ("top".equals(order))
                key.put(p, -grade(p) - 0.1 * (where("rates", "place_id", id(p)).size() + where("wishlist_places", "place_id", id(p)).size()));
            else if ("distance".equals(order) && at != null)
                key.put(p, dx * dx + dy * dy);
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(JSONObject a, JSONObject b) {
                return key.isEmpty() ? 0 : ((Comparable) key.get(a)).compareTo(key.get(b));
            }
        });
        return out;
    }

    /** The average of the rates (love 10, like 7.5, ok 5, dislike 2.5), or the seeded grade. */
    private double grade(JSONObject p) {
        List<JSONObject> rs = where("rates", "place_id", id(p));
        double sum = 0;
        for (JSONObject r : rs)
            sum += 10 - 2.5 * Math.max(0, RATES.indexOf(r.optString("value")));
        return rs.isEmpty() ? p.optDouble("grade", 0) : Math.round(sum / rs.size() * 10) / 10.0;
    }

    /** The places named by the place_id of the rows whose key k holds v. */
    private List<JSONObject> placesOf(String table, String k, int v) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : where(table, k, v))
            if (get("places", n(r, "place_id")) != null)
                out.add(get("places", n(r, "place_id")));
        return out;
    }

    /** A place's photos, the main one first. */
    private List<JSONObject> photosOf(int placeId) {
        List<JSONObject> out = where("media", "place_id", placeId);
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) { return n(b, "is_main") - n(a, "is_main"); }
        });
        return out;
    }

    /** The places above p, nearest first. */
    private List<JSONObject> above(JSONObject p) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c = get("places", n(p, "parent_id")); c != null && out.size() < 10 && c != p; c = get("places", n(c, "parent_id")))
            out.add(c);
        return out;
    }

    private boolean isUnder(JSONObject p, int ancestor) {
        for (JSONObject c : above(p))
            if (id(c) == ancestor)
                return true;
        return false;
    }

    /** The nearest place above p with that level. */
    private JSONObject ancestor(JSONObject p, String level) {
        for (JSONObject c : above(p))
            if (level(c, level))
                return c;
        return null;
    }

    /** "Barcelona, Spain": the titles of the places above p. */
    private String belongsTo(JSONObject p) {
        StringBuilder s = new StringBuilder();
        for (JSONObject c : above(p))
            s.append(s.length() > 0 ? ", " : "").append(c.optString("title"));
        return s.toString();
    }

    private boolean holdsPlaceIn(JSONObject w, int area) {
        for (JSONObject p : placesOf("wishlist_places", "wishlist_id", id(w)))
            if (id(p) == area || isUnder(p, area))
                return true;
        return false;
    }

    /** Whether p has that level; "state_and_region" means a state or a region. */
    private static boolean level(JSONObject p, String level) { return Arrays.asList(level.split("_and_")).contains(p.optString("placelevel")); }

    private static double[] coords(JSONObject p) {
        return p == null || !p.has("lat") ? null : new double[]{p.optDouble("lat"), p.optDouble("lng")};
    }

    private static double[] home(JSONObject me) {
        return me == null || !me.has("city_lat") ? null : new double[]{me.optDouble("city_lat"), me.optDouble("city_lng")};
    }

    // ------------------------------------------------------------------ who may do what

    private static JSONObject need(JSONObject me) {
        if (me == null)
            throw new Fail(401, "Please sign in first");
        return me;
    }

    /** The row when it belongs to me (its key holds my id). */
    private static JSONObject own(JSONObject r, JSONObject me, String key) {
        if (n(r, key) != id(need(me)))
            throw new Fail(403, "Only its owner can change this");
        return r;
    }

    private boolean travels(JSONObject t, int uid) {
        return uid > 0 && (n(t, "user_id") == uid || find("travelers", "trip_id", id(t), "user_id", uid) != null);
    }

    private boolean canSee(JSONObject t, int uid) { return n(t, "is_private") != 1 || travels(t, uid); }

    private JSONObject visible(JSONObject t, int uid) {
        if (!canSee(t, uid))
            throw new Fail(403, "This trip is private");
        return t;
    }

    private JSONObject member(JSONObject t, JSONObject me) {
        if (!travels(t, id(need(me))))
            throw new Fail(403, "Only its travelers can change this trip");
        return t;
    }

    private JSONObject editor(JSONObject w, JSONObject me) {
        if (n(w, "user_id") != id(need(me)) && n(w, "is_collaborative") != 1)
            throw new Fail(403, "Only its owner can change this wishlist");
        return w;
    }

    /** Travelers invited through this Facebook request become this user. */
    private void claimInvites(JSONObject u, String facebookRequestId) throws JSONException {
        for (JSONObject tr : empty(facebookRequestId) ? new ArrayList<JSONObject>() : where("travelers", "facebook_id", facebookRequestId))
            tr.put("user_id", id(u));
    }

    private static JSONObject titled(JSONObject r) {
        if (empty(str(r, "title")))
            throw new Fail(400, "Please enter a title");
        return r;
    }

    private static JSONObject texted(JSONObject r) {
        if (empty(str(r, "text")))
            throw new Fail(400, "Please write something");
        return r;
    }

    private static String oneOf(JSONObject b, List<String> values) {
        if (!values.contains(str(b, "value")))
            throw new Fail(400, "The value must be one of " + values);
        return str(b, "value");
    }

    /** The place ids of a body {"ids":[...]}. */
    private static List<Integer> ids(JSONObject b) {
        List<Integer> out = new ArrayList<Integer>();
        JSONArray a = b.optJSONArray("ids");
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(num(a.optString(i)));
        if (out.isEmpty())
            throw new Fail(400, "No place was given");
        return out;
    }

    // ------------------------------------------------------------------ small helpers

    /** An answer with a non-200 status and {"message":...}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void addId(JSONObject r, Set<Integer> ids) {
        if (r != null)
            ids.add(id(r));
    }

    /** Keeps a base64 image sent by the app; it is then served under /img/. */
    private String image(String base64, String prefix) {
        byte[] bytes = new byte[0];
        try {
            bytes = Base64.getMimeDecoder().decode(String.valueOf(base64));
        } catch (IllegalArgumentException e) {
            // answered below
        }
        if (empty(base64) || bytes.length == 0)
            throw new Fail(400, "No image was sent");
        String name = prefix + "-" + (images.size() + 1) + ".jpg";
        images.put(name, bytes);
        return name;
    }

    /** A plain one-colour placeholder picture, its colour taken from the name. */
    private static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A renderer stand-in: the place's map archive in the MBTiles format (tables metadata and tiles, rows
     * counted from the south as TMS does) holding the place's 256-pixel tile and its eight neighbours at
     * zooms 12, 14 and 16, each a plain one-colour PNG instead of a rendered map.
     */
    private static byte[] mbtiles(JSONObject place) throws Exception {
        File file = File.createTempFile("place-" + id(place), ".mbtiles");
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + file.getPath());
        try (Connection c = source.getConnection()) {
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("CREATE TABLE metadata (name text, value text)");
            c.createStatement().executeUpdate("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
            PreparedStatement meta = c.prepareStatement("INSERT INTO metadata VALUES (?, ?)");
            for (String[] m : new String[][]{{"name", place.optString("title")}, {"format", "png"}, {"type", "baselayer"},
                    {"version", "1"}, {"description", "Plain one-colour tiles: a renderer stand-in"}}) {
                meta.setString(1, m[0]);
                meta.setString(2, m[1]);
                meta.executeUpdate();
            }
            PreparedStatement tile = c.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?, ?)");
            byte[] png = png("tiles-" + id(place), 256, 256);
            double lat = Math.toRadians(place.optDouble("lat")), lng = place.optDouble("lng");
            for (int z = 12; z <= 16; z += 2) {
                int n = 1 << z, x = (int) ((lng + 180) / 360 * n), y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
                for (int i = 0; i < 9; i++) {
                    tile.setInt(1, z);
                    tile.setInt(2, x + i % 3 - 1);
                    tile.setInt(3, n - 1 - (y + i / 3 - 1));
                    tile.setBytes(4, png);
                    tile.executeUpdate();
                }
            }
            c.commit();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }
    private static int id(JSONObject r) { return n(r, "id"); }

    private static int n(JSONObject r, String k) {
        Object v = r == null ? null : r.opt(k);
        return v instanceof Number ? ((Number) v).intValue() : num(v == null ? null : String.valueOf(v));
    }

    private static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String str(JSONObject o, String k) { return o.isNull(k) ? null : String.valueOf(o.opt(k)); }
    private static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }
    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty())
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JSONObject parse(byte[] raw) {
        try {
            String s = new String(raw, "UTF-8").trim();
            return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
