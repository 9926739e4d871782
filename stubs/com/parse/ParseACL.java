// Stand-in for the Parse Android SDK (com.parse): the access list saved with a row (kept with the row,
// not enforced by the stand-in server).
package com.parse;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ParseACL implements Serializable {
    /** objectIds of the users who may read and write the row */
    private final Set<String> owners = new HashSet<>();

    /** Read and write access for that user only. */
    public ParseACL(ParseUser owner) { owners.add(owner.getObjectId()); }

    @Override
    public String toString() { return "ParseACL" + owners; }
}
