// Stand-in for the Parse Android SDK (com.parse): a row of a Parse class, held in memory and saved to,
// fetched from and pinned in the in-process com.parse.ParseServer. The "InBackground" forms do their
// work at once on the calling thread (the stand-in server answers at once) and post only the callback
// to the main looper (under Robolectric: shadowOf(Looper.getMainLooper()).idle()).
package com.parse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseObject implements Parcelable {
    private static final Map<String, Class<? extends ParseObject>> subclasses = new HashMap<>();

    static {
        subclasses.put("_User", ParseUser.class);
        subclasses.put("_Installation", ParseInstallation.class);
    }

    private final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    ParseACL acl;
    final HashMap<String, Object> data = new HashMap<>();
    /** keys put or removed since the last save/fetch */
    final Set<String> dirtyKeys = new HashSet<>();
    /** false for a pointer made by createWithoutData until it is fetched */
    boolean dataAvailable = true;

    /** For subclasses annotated with @ParseClassName. */
    protected ParseObject() {
        ParseClassName name = getClass().getAnnotation(ParseClassName.class);
        if (name == null) {
            throw new IllegalArgumentException("No @ParseClassName annotation on " + getClass());
        }
        className = name.value();
    }

    public ParseObject(String className) { this.className = className; }

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        ParseClassName name = subclass.getAnnotation(ParseClassName.class);
        if (name == null) {
            throw new IllegalArgumentException("No @ParseClassName annotation on " + subclass);
        }
        subclasses.put(name.value(), subclass);
    }

    static String classNameOf(Class<? extends ParseObject> subclass) {
        ParseClassName name = subclass.getAnnotation(ParseClassName.class);
        if (name == null) {
            throw new IllegalArgumentException("No @ParseClassName annotation on " + subclass);
        }
        return name.value();
    }

    /** A new object of that class: an instance of the registered subclass, else a plain ParseObject. */
    public static ParseObject create(String className) {
        Class<? extends ParseObject> subclass = subclasses.get(className);
        if (subclass == null) {
            return new ParseObject(className);
        }
        try {
            return subclass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + subclass, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ParseObject> T create(Class<T> subclass) { return (T) create(classNameOf(subclass)); }

    /** A pointer to a stored row; its fields are available once it is fetched. */
    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = create(className);
        object.objectId = objectId;
        object.dataAvailable = false;
        return object;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ParseObject> T createWithoutData(Class<T> subclass, String objectId) {
        return (T) createWithoutData(classNameOf(subclass), objectId);
    }

    public String getClassName() { return className; }

    public String getObjectId() { return objectId; }

    public void setObjectId(String objectId) { this.objectId = objectId; }

    public Date getCreatedAt() { return createdAt; }

    public Date getUpdatedAt() { return updatedAt; }

    public boolean isDataAvailable() { return dataAvailable; }

    public ParseACL getACL() { return acl; }

    public void setACL(ParseACL acl) { this.acl = acl; }

    // ---- fields ----

    public void put(String key, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value may not be null.");
        }
        data.put(key, value);
        dirtyKeys.add(key);
    }

    public void remove(String key) {
        data.remove(key);
        dirtyKeys.add(key);
    }

    public boolean containsKey(String key) { return data.containsKey(key); }

    public boolean has(String key) { return containsKey(key); }

    public Set<String> keySet() { return Collections.unmodifiableSet(new HashSet<>(data.keySet())); }

    public Object get(String key) {
        if (!dataAvailable && !data.containsKey(key)) {
            throw new IllegalStateException("ParseObject has no data for '" + key
                    + "'. Call fetchIfNeeded() to get the data.");
        }
        return data.get(key);
    }

    /** Appends to the array field (made if absent). */
    public void add(String key, Object value) {
        List<Object> list = mutableList(key);
        list.add(value);
        put(key, list);
    }

    public void addAll(String key, Collection<?> values) {
        List<Object> list = mutableList(key);
        list.addAll(values);
        put(key, list);
    }

    /** Appends the value unless the array field already holds it. */
    public void addUnique(String key, Object value) {
        List<Object> list = mutableList(key);
        if (!list.contains(value)) {
            list.add(value);
        }
        put(key, list);
    }

    private List<Object> mutableList(String key) {
        List<Object> existing = getList(key);
        return existing == null ? new ArrayList<>() : new ArrayList<>(existing);
    }

    private <V> V typed(String key, Class<V> type) {
        Object v = get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    public String getString(String key) { return typed(key, String.class); }

    public Number getNumber(String key) { return typed(key, Number.class); }

    public int getInt(String key) { return getNumber(key) == null ? 0 : getNumber(key).intValue(); }

    public long getLong(String key) { return getNumber(key) == null ? 0 : getNumber(key).longValue(); }

    public double getDouble(String key) { return getNumber(key) == null ? 0 : getNumber(key).doubleValue(); }

    public boolean getBoolean(String key) { return Boolean.TRUE.equals(get(key)); }

    public Date getDate(String key) { return typed(key, Date.class); }

    public byte[] getBytes(String key) { return typed(key, byte[].class); }

    public ParseObject getParseObject(String key) { return typed(key, ParseObject.class); }

    public ParseUser getParseUser(String key) { return typed(key, ParseUser.class); }

    public ParseFile getParseFile(String key) { return typed(key, ParseFile.class); }

    public ParseGeoPoint getParseGeoPoint(String key) { return typed(key, ParseGeoPoint.class); }

    /** A stored JSONArray comes as a List. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) { return (List<T>) typed(key, List.class, JSONArray.class); }

    /** A stored JSONObject comes as a Map. */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getMap(String key) { return (Map<String, V>) typed(key, Map.class, JSONObject.class); }

    /** A stored List comes as a JSONArray. */
    public JSONArray getJSONArray(String key) { return typed(key, JSONArray.class, List.class); }

    /** A stored Map comes as a JSONObject. */
    public JSONObject getJSONObject(String key) { return typed(key, JSONObject.class, Map.class); }

    /** The value of that type, or the value of the other form converted (JSON <-> lists/maps). */
    private <V> V typed(String key, Class<V> type, Class<?> otherForm) {
        Object v = get(key);
        if (otherForm.isInstance(v)) v = v instanceof List || v instanceof Map ? ParseServer.toJson(v) : ParseServer.fromJson(v);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    // ---- server ----

    public void save() throws ParseException { ParseServer.save(this); }

    public void saveInBackground() { ParseServer.async(() -> { save(); return null; }, null); }

    public void saveInBackground(SaveCallback callback) {
        ParseServer.async(() -> { save(); return null; }, (r, e) -> callback.done(e));
    }

    /** Replaces the fields with the stored row's. */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetch() throws ParseException {
        ParseServer.fetch(this);
        return (T) this;
    }

    public <T extends ParseObject> T fetchIfNeeded() throws ParseException { return dataAvailable ? (T) this : fetch(); }

    public <T extends ParseObject> void fetchInBackground(GetCallback<T> callback) {
        ParseServer.async(this::<T>fetch, callback::done);
    }

    public <T extends ParseObject> void fetchIfNeededInBackground(GetCallback<T> callback) {
        ParseServer.async(this::<T>fetchIfNeeded, callback::done);
    }

    // ---- local datastore ----

    public void pin() throws ParseException { pin(ParseServer.DEFAULT_PIN); }

    public void pin(String name) throws ParseException { ParseServer.pin(name, this); }

    /**
     * Pins at once on the calling thread and gives nothing to wait on, whereas the SDK's
     * pinInBackground returns a Task that completes in the background.
     */
    public void pinInBackground() { ParseServer.pin(ParseServer.DEFAULT_PIN, this); }

    public void pinInBackground(SaveCallback callback) {
        ParseServer.async(() -> { pin(); return null; }, (r, e) -> callback.done(e));
    }

    /** Removes this object from the default pin; the named pins keep it. */
    public void unpin() throws ParseException { ParseServer.unpin(ParseServer.DEFAULT_PIN, this); }

    public void unpin(String name) throws ParseException { ParseServer.unpin(name, this); }

    /**
     * As with pinInBackground, unpinning happens at once, with no Task returned.
     */
    public void unpinInBackground() { ParseServer.unpin(ParseServer.DEFAULT_PIN, this); }

    public static void unpinAll(String name) throws ParseException { ParseServer.unpinAll(name); }

    // ---- identity ----

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode here go by class name and objectId, so two instances of one stored
        // row are equal. The Parse SDK does not override equals: distinct instances differ there,
        // and hasSameId compares ids.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParseObject) || objectId == null) {
            return false;
        }
        ParseObject other = (ParseObject) o;
        return objectId.equals(other.objectId) && className.equals(other.className);
    }

    @Override
    public int hashCode() {
        return objectId == null ? System.identityHashCode(this) : className.hashCode() * 31 + objectId.hashCode();
    }

    @Override
    public String toString() { return className + "[" + objectId + "]" + (dataAvailable ? data : "(pointer)"); }

    // ---- Parcelable: class name, objectId, dates and the fields (JSON values as lists/maps) ----

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(className);
        out.writeString(objectId);
        out.writeLong(createdAt == null ? -1 : createdAt.getTime());
        out.writeLong(updatedAt == null ? -1 : updatedAt.getTime());
        out.writeInt(dataAvailable ? 1 : 0);
        HashMap<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            fields.put(e.getKey(), ParseServer.fromJson(e.getValue()));
        }
        out.writeMap(fields);
        out.writeStringList(new ArrayList<>(dirtyKeys));
        out.writeSerializable(acl);
    }

    public static final Creator<ParseObject> CREATOR = new Creator<ParseObject>() {
        @Override
        @SuppressWarnings("unchecked")
        public ParseObject createFromParcel(Parcel in) {
            ClassLoader loader = ParseObject.class.getClassLoader();
            ParseObject object = create(in.readString());
            object.objectId = in.readString();
            long created = in.readLong();
            long updated = in.readLong();
            object.createdAt = created < 0 ? null : new Date(created);
            object.updatedAt = updated < 0 ? null : new Date(updated);
            object.dataAvailable = in.readInt() == 1;
            object.data.putAll(in.readHashMap(loader));
            object.dirtyKeys.addAll(in.createStringArrayList());
            object.acl = (ParseACL) in.readSerializable();
            return object;
        }

        @Override
        public ParseObject[] newArray(int size) {
            return new ParseObject[size];
        }
    };
}
