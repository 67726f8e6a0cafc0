// Stand-in for the NanoHTTPD library's API: only the members this project calls.
package org.nanohttpd.protocols.http.content;

/** A cookie to set on the client, written as the value of a Set-Cookie header by nanohttpd 2.3.1. */
public class Cookie {

    private final fi.iki.elonen.NanoHTTPD.Cookie cookie;

    public Cookie(String name, String value) {
        cookie = new fi.iki.elonen.NanoHTTPD.Cookie(name, value);
    }

    public String getHTTPHeader() {
        return cookie.getHTTPHeader();
    }
}
