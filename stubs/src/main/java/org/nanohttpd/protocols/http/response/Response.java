// Stand-in for the NanoHTTPD library's API: only the members this project calls.
// It wraps a response of nanohttpd 2.3.1 (package fi.iki.elonen).
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

/** An HTTP response: status, content type, body and headers. */
public record Response(fi.iki.elonen.NanoHTTPD.Response served) {

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status.served(), mimeType, data));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String text) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.served(), mimeType, text));
    }

    public void addHeader(String name, String value) {
        served.addHeader(name, value);
    }
}
