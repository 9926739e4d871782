// Stand-in for the Parse Android SDK (com.parse): a file field. The stand-in server keeps no file store:
// a file made from bytes gets a url computed from its name (http://localhost/parse/files/<name>);
// ParseFile(String url) (not in the SDK) stands for a file the server already holds at that url.
package com.parse;

import java.io.Serializable;

public class ParseFile implements Serializable {
    static final String FILES_URL = "http://localhost/parse/files/";
    private final String name;
    private final byte[] data;
    private final String url;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
        this.url = FILES_URL + name;
    }

    /** Stand-in only: a file already stored on the server at this url. */
    public ParseFile(String url) {
        this.url = url;
        this.name = url.substring(url.lastIndexOf('/') + 1);
        this.data = null;
    }

    public String getName() { return name; }

    public String getUrl() { return url; }

    /** The bytes this file was made with (null for a file known only by its url). */
    public byte[] getData() { return data; }
}
