// Stand-in for the Parse Android SDK (com.parse): a query over the rows of one class held by the
// in-process com.parse.ParseServer, or over the pinned objects (fromLocalDatastore / fromPin). The
// "InBackground" forms run the query at once and post only the callback to the main looper.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseQuery<T extends ParseObject> {
    static final int EQUAL = 0;
    static final int NOT_EQUAL = 1;
    static final int EXISTS = 2;

    static final class Constraint {
        final String key;
        final int op;
        final Object value;

        Constraint(String key, int op, Object value) {
            this.key = key;
            this.op = op;
            this.value = value;
        }
    }

    final String className;
    final List<Constraint> constraints = new ArrayList<>();
    final Set<String> includes = new HashSet<>();
    Set<String> selectKeys;
    String orderKey;
    boolean orderDescending;
    int limit = -1;
    int skip = 0;
    boolean fromLocal;
    /** with fromLocal: the pin to read, null for every pin */
    String pinName;

    public ParseQuery(String className) { this.className = className; }

    public ParseQuery(Class<T> subclass) { this(ParseObject.classNameOf(subclass)); }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(Class<T> subclass) {
        return new ParseQuery<>(subclass);
    }

    /** A ParseObject value matches by class and objectId; the key "objectId" is the row's id. */
    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.add(new Constraint(key, EQUAL, value));
        return this;
    }

    public ParseQuery<T> whereNotEqualTo(String key, Object value) {
        constraints.add(new Constraint(key, NOT_EQUAL, value));
        return this;
    }

    public ParseQuery<T> whereExists(String key) {
        constraints.add(new Constraint(key, EXISTS, null));
        return this;
    }

    /** The pointer at this key (a dotted path for deeper ones) comes back with its data. */
    public ParseQuery<T> include(String key) {
        String path = "";
        for (String part : key.split("\\.")) {
            path = path.isEmpty() ? part : path + "." + part;
            includes.add(path);
        }
        return this;
    }

    public ParseQuery<T> selectKeys(Collection<String> keys) {
        selectKeys = new HashSet<>(keys);
        return this;
    }

    public ParseQuery<T> orderByDescending(String key) {
        orderKey = key;
        orderDescending = true;
        return this;
    }

    public ParseQuery<T> orderByAscending(String key) {
        orderKey = key;
        orderDescending = false;
        return this;
    }

    public int getLimit() { return limit; }

    /** -1: no limit. */
    public void setLimit(int newLimit) { limit = newLimit; }

    public int getSkip() { return skip; }

    public void setSkip(int newSkip) { skip = newSkip; }

    public ParseQuery<T> fromLocalDatastore() {
        fromLocal = true;
        pinName = null;
        return this;
    }

    public ParseQuery<T> fromPin(String name) {
        fromLocal = true;
        pinName = name;
        return this;
    }

    public List<T> find() throws ParseException { return ParseServer.find(this, true); }

    /** Throws OBJECT_NOT_FOUND when nothing matches. */
    public T getFirst() throws ParseException {
        int savedLimit = limit;
        limit = 1;
        try {
            List<T> results = ParseServer.find(this, true);
            if (results.isEmpty()) {
                throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
            }
            return results.get(0);
        } finally {
            limit = savedLimit;
        }
    }

    public T get(String objectId) throws ParseException {
        whereEqualTo("objectId", objectId);
        return getFirst();
    }

    public int count() throws ParseException { return ParseServer.find(this, false).size(); }

    public void findInBackground(FindCallback<T> callback) { ParseServer.async(this::find, callback::done); }

    public void getFirstInBackground(GetCallback<T> callback) { ParseServer.async(this::getFirst, callback::done); }

    public void getInBackground(String objectId, GetCallback<T> callback) {
        ParseServer.async(() -> get(objectId), callback::done);
    }
}
