// Stand-in for the NanoHTTPD library's API: only the members this project calls.
package org.nanohttpd.protocols.http.response;

/** HTTP status codes, each the library's status of the same name. */
public enum Status {
    /**
     * Only three codes exist here; the library's Status enum has many more.
     */
    OK,
    BAD_REQUEST,
    NOT_FOUND;

    fi.iki.elonen.NanoHTTPD.Response.Status served() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }
}
