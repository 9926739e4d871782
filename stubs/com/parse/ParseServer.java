// Stand-in for the Parse server behind the Parse Android SDK (not an SDK class): an in-process store of
// rows by class name and objectId, the users and their sessions, the device's local datastore (pins)
// and the three cloud functions the app calls (getDriver, fareEstimateNew, capturePaymentPendent),
// computed from the stored rows; a new "Corrida" of a client with a pending amount is refused (666), and
// a new "Corrida" with a "servico" and no "categoria" gets the "categoria" of that service row.
// It answers at once on the calling thread; the SDK stand-ins post
// only their callbacks to the main looper.
// Test hooks: reset() (call in @Before), setReachable(false) (every server call then fails with
// CONNECTION_FAILED 100), revokeSession(token) (later calls of the user holding that token fail with
// INVALID_SESSION_TOKEN 209). Rows are put with ParseObject.save() (objectId generated, or the one
// set before the save) and read with ParseQuery / fetch.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

public final class ParseServer {
    static final String DEFAULT_PIN = "_default";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** A stored row: pointers in data are Pointer values, JSON values are lists/maps. */
    static final class Row {
        final String className, key, objectId;
        final HashMap<String, Object> data = new HashMap<>();
        Date createdAt, updatedAt;
        ParseACL acl;

        Row(String className, String key, String objectId) {
            this.className = className;
            this.key = key;
            this.objectId = objectId;
        }
    }

    static final class Pointer {
        final String className, objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    /** class name -> key -> row; the server's rows and the device's local datastore */
    private static final Map<String, LinkedHashMap<String, Row>> rows = new HashMap<>(), local = new HashMap<>();
    private static final Map<String, LinkedHashSet<String>> pins = new HashMap<>(); // pin -> "class/key"
    private static final Map<String, String> passwords = new HashMap<>();          // user objectId -> password
    private static final Map<String, String> sessions = new HashMap<>();           // token -> user objectId
    private static final Set<String> revokedTokens = new HashSet<>();
    private static ParseUser currentUser;
    private static ParseInstallation installation;
    private static boolean reachable = true;
    private static long lastTime;

    private ParseServer() {}

    /** Clears every row, user, session, the current user, the pins and the installation; reachable again. */
    public static synchronized void reset() {
        rows.clear();
        local.clear();
        pins.clear();
        passwords.clear();
        sessions.clear();
        revokedTokens.clear();
        currentUser = null;
        installation = null;
        reachable = true;
    }

    /** false: every server call (save, fetch, query not from the local datastore, cloud, log-in) fails with 100. */
    public static synchronized void setReachable(boolean isReachable) { reachable = isReachable; }

    /** The user holding this session token gets INVALID_SESSION_TOKEN (209) on later server calls. */
    public static synchronized void revokeSession(String token) {
        revokedTokens.add(token);
        sessions.remove(token);
    }

    // ---- plumbing ----

    interface Call<R> {
        R run() throws ParseException;
    }

    /** Runs the call now and posts its outcome to the main looper. */
    static <R> void async(Call<R> call, BiConsumer<R, ParseException> callback) {
        R result = null;
        ParseException error = null;
        try {
            result = call.run();
        } catch (ParseException e) {
            error = e;
        }
        R r = result;
        ParseException e = error;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.accept(r, e));
    }

    private static void checkReachable() throws ParseException {
        if (!reachable) throw new ParseException(ParseException.CONNECTION_FAILED, "Sem conexão com o servidor.");
    }

    /** Every server call: reachable, and the current user's session still valid. */
    private static void check() throws ParseException {
        checkReachable();
        if (currentUser != null && revokedTokens.contains(currentUser.sessionToken)) {
            throw new ParseException(ParseException.INVALID_SESSION_TOKEN, "Invalid session token");
        }
    }

    private static String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    /** Strictly increasing, so rows saved one after another sort by createdAt in save order. */
    private static Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    private static LinkedHashMap<String, Row> table(Map<String, LinkedHashMap<String, Row>> store, String className) {
        return store.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    private static Row row(String className, String objectId) {
        return objectId == null ? null : table(rows, className).get(objectId);
    }

    /** The stored row a pointer value names, or null. */
    private static Row pointed(Object value) {
        return value instanceof Pointer ? row(((Pointer) value).className, ((Pointer) value).objectId) : null;
    }

    // ---- values ----

    /** Copies lists/maps (JSON ones as ArrayList/HashMap), dates and bytes; other values go through leaf. */
    static Object walk(Object v, UnaryOperator<Object> leaf) {
        try {
            if (v instanceof JSONArray) {
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(walk(((JSONArray) v).get(i), leaf));
                return list;
            }
            if (v instanceof JSONObject) {
                HashMap<String, Object> map = new HashMap<>();
                for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                    String k = it.next();
                    map.put(k, walk(((JSONObject) v).get(k), leaf));
                }
                return map;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) list.add(walk(e, leaf));
            return list;
        }
        if (v instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(String.valueOf(e.getKey()), walk(e.getValue(), leaf));
            return map;
        }
        if (v == JSONObject.NULL) return null;
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof byte[]) return ((byte[]) v).clone();
        return leaf.apply(v);
    }

    static Object fromJson(Object v) { return walk(v, x -> x); }

    /** Lists/maps (at any depth) as JSONArray/JSONObject; objects as pointer JSON. */
    static Object toJson(Object v) {
        try {
            if (v instanceof List) {
                JSONArray a = new JSONArray();
                for (Object e : (List<?>) v) a.put(toJson(e));
                return a;
            }
            if (v instanceof Map) {
                JSONObject j = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                return j;
            }
            if (v instanceof ParseObject) {
                ParseObject o = (ParseObject) v;
                return new JSONObject().put("__type", "Pointer").put("className", o.getClassName()).put("objectId", o.objectId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return v == null ? JSONObject.NULL : v;
    }

    /** Objects become pointers; into the local datastore (pinned != null) their data is pinned along. */
    private static Object toStored(Object v, Set<ParseObject> pinned) {
        return walk(v, x -> {
            if (!(x instanceof ParseObject)) return x;
            ParseObject o = (ParseObject) x;
            if (pinned != null && o.dataAvailable) writeLocal(o, pinned);
            return new Pointer(o.getClassName(), o.objectId);
        });
    }

    /** Pointers become objects, with data when their dotted path is included. */
    private static Object fromStored(Object v, Map<String, LinkedHashMap<String, Row>> store, Set<String> includes, String path) {
        return walk(v, x -> {
            if (!(x instanceof Pointer)) return x;
            Pointer p = (Pointer) x;
            ParseObject o = ParseObject.createWithoutData(p.className, p.objectId);
            Row r = p.objectId == null ? null : table(store, p.className).get(p.objectId);
            if (r != null && includes.contains(path)) fill(o, r, store, includes, path, null);
            return o;
        });
    }

    private static void fill(ParseObject o, Row r, Map<String, LinkedHashMap<String, Row>> store, Set<String> includes,
                             String path, Set<String> selectKeys) {
        o.data.clear();
        o.dirtyKeys.clear();
        for (Map.Entry<String, Object> e : r.data.entrySet()) {
            if (selectKeys != null && !selectKeys.contains(e.getKey())) continue;
            String sub = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
            o.data.put(e.getKey(), fromStored(e.getValue(), store, includes, sub));
        }
        o.objectId = r.objectId;
        o.createdAt = r.createdAt;
        o.updatedAt = r.updatedAt;
        o.acl = r.acl;
        o.dataAvailable = true;
    }

    private static ParseObject fromRow(Row r, Map<String, LinkedHashMap<String, Row>> store, Set<String> includes, Set<String> selectKeys) {
        ParseObject o = ParseObject.create(r.className);
        fill(o, r, store, includes, "", selectKeys);
        return o;
    }

    private static ParseObject fromRow(Row r) { return fromRow(r, rows, Collections.emptySet(), null); }

    // ---- objects ----

    static synchronized void save(ParseObject o) throws ParseException {
        check();
        if (o.objectId == null && "Corrida".equals(o.getClassName()) && o.data.get("cliente") instanceof ParseObject) {
            // a new ride of a client who owes: refused with PENDING_PAYMENT (666), the amount as the message
            Row client = row("Cliente", ((ParseObject) o.data.get("cliente")).objectId);
            Object pending = client == null ? null : client.data.get("valorPendente");
            if (pending instanceof Number && ((Number) pending).doubleValue() > 0) {
                throw new ParseException(666, String.valueOf(((Number) pending).doubleValue()));
            }
        }
        saveTree(o, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** Saves the new or changed objects the fields point at, then the object (all fields if new, else the changed ones). */
    private static void saveTree(ParseObject o, Set<ParseObject> saving) {
        if (!saving.add(o)) return;
        walk(o.data, x -> {
            if (x instanceof ParseObject && (((ParseObject) x).objectId == null || !((ParseObject) x).dirtyKeys.isEmpty())) {
                saveTree((ParseObject) x, saving);
            }
            return x;
        });
        Date time = now();
        Row r = row(o.getClassName(), o.objectId);
        boolean isNew = r == null;
        if (isNew) {
            String id = o.objectId != null ? o.objectId : newId();
            r = new Row(o.getClassName(), id, id);
            r.createdAt = time;
            table(rows, r.className).put(id, r);
        }
        for (String key : isNew ? o.data.keySet() : o.dirtyKeys) {
            if (o.data.containsKey(key)) r.data.put(key, toStored(o.data.get(key), null));
            else r.data.remove(key);
        }
        Row service = isNew && "Corrida".equals(r.className) && !r.data.containsKey("categoria") ? pointed(r.data.get("servico")) : null;
        if (service != null && service.data.get("categoria") != null) r.data.put("categoria", service.data.get("categoria"));
        r.updatedAt = time;
        if (o.acl != null) r.acl = o.acl;
        if (o instanceof ParseUser && ((ParseUser) o).password != null) {
            passwords.put(r.objectId, ((ParseUser) o).password);
            ((ParseUser) o).password = null;
        }
        o.objectId = r.objectId;
        o.createdAt = r.createdAt;
        o.updatedAt = r.updatedAt;
        o.dirtyKeys.clear();
    }

    static synchronized void fetch(ParseObject o) throws ParseException {
        check();
        if (o.objectId == null) throw new ParseException(ParseException.MISSING_OBJECT_ID, "Objeto sem objectId.");
        Row r = row(o.getClassName(), o.objectId);
        if (r == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
        fill(o, r, rows, Collections.emptySet(), "", null);
    }

    // ---- queries ----

    @SuppressWarnings("unchecked")
    static synchronized <T extends ParseObject> List<T> find(ParseQuery<T> q, boolean paged) throws ParseException {
        Map<String, LinkedHashMap<String, Row>> store = q.fromLocal ? local : rows;
        if (q.fromLocal) requireLocalDatastore();
        else check();
        List<Row> matches = new ArrayList<>();
        for (Row r : table(store, q.className).values()) {
            if ((!q.fromLocal || isPinned(q.pinName, r)) && matches(q, r)) matches.add(r);
        }
        if (q.orderKey != null) {
            matches.sort((a, b) -> (q.orderDescending ? -1 : 1) * compare(field(a, q.orderKey), field(b, q.orderKey)));
        }
        int from = paged ? Math.min(q.skip, matches.size()) : 0;
        int to = paged && q.limit >= 0 ? Math.min(matches.size(), from + q.limit) : matches.size();
        List<T> result = new ArrayList<>();
        for (Row r : matches.subList(from, to)) result.add((T) fromRow(r, store, q.includes, q.selectKeys));
        return result;
    }

    private static Object field(Row r, String key) {
        switch (key) {
            case "objectId": return r.objectId;
            case "createdAt": return r.createdAt;
            case "updatedAt": return r.updatedAt;
            default: return r.data.get(key);
        }
    }

    private static boolean matches(ParseQuery<?> q, Row r) {
        for (ParseQuery.Constraint c : q.constraints) {
            Object stored = field(r, c.key);
            boolean ok = c.op == ParseQuery.EXISTS ? stored != null : matchesEqual(stored, c.value) == (c.op == ParseQuery.EQUAL);
            if (!ok) return false;
        }
        return true;
    }

    /** Equal values, objects by class and objectId; an array field matches a value it holds. */
    private static boolean matchesEqual(Object stored, Object value) {
        if (stored instanceof List && !(value instanceof List)) {
            for (Object e : (List<?>) stored) if (sameValue(e, value)) return true;
            return false;
        }
        return sameValue(stored, value);
    }

    private static boolean sameValue(Object a, Object b) {
        if (b instanceof ParseObject) {
            return a instanceof Pointer && ((Pointer) a).className.equals(((ParseObject) b).getClassName())
                    && Objects.equals(((Pointer) a).objectId, ((ParseObject) b).objectId);
        }
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return !(a instanceof Pointer) && Objects.equals(a, fromJson(b));
    }

    /** Missing values sort last in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : 0;
    }

    // ---- local datastore: rows kept on the device, named by pins ----

    private static void requireLocalDatastore() {
        if (!Parse.isLocalDatastoreEnabled()) {
            throw new IllegalStateException("Method requires Local Datastore. Please refer to `Parse#enableLocalDatastore(Context)`.");
        }
    }

    private static String localKey(ParseObject o) {
        return o.objectId != null ? o.objectId : "local:" + System.identityHashCode(o);
    }

    /** Writes a copy of the object (and of the objects with data it points at) into the local datastore. */
    private static void writeLocal(ParseObject o, Set<ParseObject> written) {
        if (!written.add(o)) return;
        Row r = new Row(o.getClassName(), localKey(o), o.objectId);
        for (Map.Entry<String, Object> e : o.data.entrySet()) r.data.put(e.getKey(), toStored(e.getValue(), written));
        r.createdAt = o.createdAt;
        r.updatedAt = o.updatedAt;
        r.acl = o.acl;
        table(local, r.className).put(r.key, r);
    }

    private static boolean isPinned(String pinName, Row r) {
        for (Map.Entry<String, LinkedHashSet<String>> e : pins.entrySet()) {
            if ((pinName == null || pinName.equals(e.getKey())) && e.getValue().contains(r.className + "/" + r.key)) return true;
        }
        return false;
    }

    static synchronized void pin(String name, ParseObject o) {
        requireLocalDatastore();
        writeLocal(o, Collections.newSetFromMap(new IdentityHashMap<>()));
        pins.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(o.getClassName() + "/" + localKey(o));
    }

    static synchronized void unpin(String name, ParseObject o) {
        requireLocalDatastore();
        LinkedHashSet<String> pin = pins.get(name);
        if (pin != null) pin.remove(o.getClassName() + "/" + localKey(o));
    }

    static synchronized void unpinAll(String name) {
        requireLocalDatastore();
        pins.remove(name);
    }

    // ---- users ----

    static synchronized ParseUser currentUser() { return currentUser; }

    static synchronized void signUp(ParseUser user) throws ParseException {
        checkReachable();
        if (findUser(user.getUsername()) != null) throw new ParseException(ParseException.USERNAME_TAKEN, "Nome de usuário já cadastrado.");
        saveTree(user, Collections.newSetFromMap(new IdentityHashMap<>()));
        startSession(user);
    }

    /** Wrong username or password: OBJECT_NOT_FOUND. */
    static synchronized ParseUser logIn(String username, String password) throws ParseException {
        checkReachable();
        Row r = findUser(username);
        if (r == null || !Objects.equals(passwords.get(r.objectId), password)) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Usuário ou senha inválidos.");
        }
        ParseUser user = (ParseUser) fromRow(r);
        startSession(user);
        return user;
    }

    static synchronized void logOut() {
        if (currentUser != null) sessions.remove(currentUser.sessionToken);
        currentUser = null;
    }

    private static void startSession(ParseUser user) {
        StringBuilder token = new StringBuilder("r:");
        for (int i = 0; i < 32; i++) token.append(Character.forDigit(random.nextInt(16), 16));
        user.sessionToken = token.toString();
        sessions.put(user.sessionToken, user.objectId);
        currentUser = user;
    }

    private static Row findUser(String username) {
        for (Row r : table(rows, "_User").values()) if (Objects.equals(username, r.data.get("username"))) return r;
        return null;
    }

    static synchronized ParseInstallation currentInstallation() {
        if (installation == null) {
            installation = new ParseInstallation();
            installation.put("installationId", java.util.UUID.randomUUID().toString());
            installation.put("deviceType", "android");
        }
        return installation;
    }

    // ---- cloud functions ----

    static synchronized Object callFunction(String name, Map<String, ?> params) throws ParseException {
        check();
        switch (name) {
            case "getDriver": {
                Row r = row("Taxista", (String) params.get("driverID"));
                if (r == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Motorista não encontrado.");
                return fromRow(r);
            }
            case "fareEstimateNew":
                return fareEstimate(params);
            case "capturePaymentPendent": {
                Row client = row("Cliente", (String) params.get("clientId"));
                if (client == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Cliente não encontrado.");
                // the cards the app keeps: the client's user's "cards"
                Row user = pointed(client.data.get("user"));
                Object cards = user == null ? null : user.data.get("cards");
                if (!(cards instanceof List) || ((List<?>) cards).isEmpty()) {
                    throw new ParseException(667, "Nenhum cartão cadastrado para pagar a pendência.");
                }
                client.data.put("valorPendente", 0);
                client.updatedAt = now();
                return "ok";
            }
            default:
                throw new ParseException(ParseException.SCRIPT_ERROR, "Invalid function: \"" + name + "\"");
        }
    }

    private static double number(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
    }

    /**
     * {lat1,lng1,lat2?,lng2?,clienteId,methodPaymentID,cupomId?,time?,distance?}: every active "Servico"
     * row priced from its rates (tarifaBase + valorKm*km + valorMinuto*min, at least tarifaMinima), the
     * distance (haversine km) and time (at 30 km/h) unless given, the client's pending amount, the first
     * city, the route polyline, hasToll (a "Pedagio" row's "local" within 1 km of the straight route),
     * and the promotion: the "Promocao" row cupomId names, or without cupomId the client's active one
     * ("ativo" true, "cliente" the clienteId). No active service: error SCRIPT_ERROR.
     */
    private static HashMap<String, Object> fareEstimate(Map<String, ?> params) throws ParseException {
        double lat1 = number(params.get("lat1")), lng1 = number(params.get("lng1"));
        boolean hasDestination = params.get("lat2") != null && params.get("lng2") != null;
        double lat2 = number(params.get("lat2")), lng2 = number(params.get("lng2"));
        double distance = params.get("distance") != null ? number(params.get("distance"))
                : hasDestination ? new ParseGeoPoint(lat1, lng1).distanceInKilometersTo(new ParseGeoPoint(lat2, lng2)) : 0;
        double time = params.get("time") != null ? number(params.get("time")) : distance / 30.0 * 60.0;

        ArrayList<HashMap<String, Object>> services = new ArrayList<>();
        double cheapest = Double.MAX_VALUE;
        for (Row r : table(rows, "Servico").values()) {
            if (!Boolean.TRUE.equals(r.data.get("ativo"))) continue;
            double price = number(r.data.get("tarifaBase")) + number(r.data.get("valorKm")) * distance
                    + number(r.data.get("valorMinuto")) * time;
            if (r.data.get("tarifaMinima") instanceof Number) price = Math.max(price, number(r.data.get("tarifaMinima")));
            String priceText = String.format(Locale.US, "%.2f", price);
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("service", fromRow(r));
            entry.put("price", priceText);
            entry.put("finalPrice", Double.valueOf(priceText));
            entry.put("fee", priceText);
            if (Boolean.TRUE.equals(r.data.get("manual"))) entry.put("manual", true);
            services.add(entry);
            cheapest = Math.min(cheapest, price);
        }
        if (services.isEmpty()) throw new ParseException(ParseException.SCRIPT_ERROR, "Nenhum serviço disponível.");
        HashMap<String, Object> result = new HashMap<>();
        result.put("services", services);
        result.put("price", String.format(Locale.US, "%.2f", cheapest));
        result.put("distance", distance);
        result.put("time", time);
        result.put("hasToll", hasDestination && hasToll(lat1, lng1, lat2, lng2));
        Iterator<String> cities = table(rows, "Cidade").keySet().iterator();
        result.put("city", cities.hasNext() ? cities.next() : "");
        Row client = row("Cliente", (String) params.get("clienteId"));
        Object pending = client == null ? null : client.data.get("valorPendente");
        result.put("pending", pending instanceof Number ? pending : 0);
        result.put("polyline", hasDestination ? encodePolyline(lat1, lng1, lat2, lng2) : "");
        String couponId = (String) params.get("cupomId");
        Row promotionRow = couponId != null ? row("Promocao", couponId) : activePromotion((String) params.get("clienteId"));
        if (promotionRow != null) {
            HashMap<String, String> promotion = new HashMap<>();
            promotion.put("id", promotionRow.objectId);
            result.put("promotion", promotion);
        }
        return result;
    }

    private static Row activePromotion(String clientId) {
        for (Row r : table(rows, "Promocao").values()) {
            Object client = r.data.get("cliente");
            if (Boolean.TRUE.equals(r.data.get("ativo")) && client instanceof Pointer
                    && Objects.equals(((Pointer) client).objectId, clientId)) return r;
        }
        return null;
    }

    /** A "Pedagio" row's "local" within 1 km of the segment (nearest point found on a flat local projection). */
    private static boolean hasToll(double lat1, double lng1, double lat2, double lng2) {
        double k = Math.cos(Math.toRadians((lat1 + lat2) / 2)), dx = (lng2 - lng1) * k, dy = lat2 - lat1;
        double length = dx * dx + dy * dy;
        for (Row r : table(rows, "Pedagio").values()) {
            if (!(r.data.get("local") instanceof ParseGeoPoint)) continue;
            ParseGeoPoint toll = (ParseGeoPoint) r.data.get("local");
            double t = length == 0 ? 0 : ((toll.getLongitude() - lng1) * k * dx + (toll.getLatitude() - lat1) * dy) / length;
            t = Math.max(0, Math.min(1, t));
            if (toll.distanceInKilometersTo(new ParseGeoPoint(lat1 + t * dy, lng1 + t * (lng2 - lng1))) <= 1) return true;
        }
        return false;
    }

    /** Google's encoded polyline algorithm (1e5 precision) over lat,lng pairs. */
    static String encodePolyline(double... latLngs) {
        StringBuilder sb = new StringBuilder();
        long[] previous = {0, 0};
        for (int i = 0; i < latLngs.length; i++) {
            long value = Math.round(latLngs[i] * 1e5);
            long delta = value - previous[i % 2];
            previous[i % 2] = value;
            delta = delta < 0 ? ~(delta << 1) : delta << 1;
            while (delta >= 0x20) {
                sb.append((char) ((0x20 | (delta & 0x1f)) + 63));
                delta >>= 5;
            }
            sb.append((char) (delta + 63));
        }
        return sb.toString();
    }
}
