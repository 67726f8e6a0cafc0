// Stand-in for the NanoHTTPD library's API: only the members this project calls.
// It hands each request on to the static-file server of nanohttpd-webserver 2.3.1 (package fi.iki.elonen).
package org.nanohttpd.webserver;

import java.io.File;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

/** Serves the files under one root folder. */
public class SimpleWebServer extends NanoHTTPD {

    private final fi.iki.elonen.SimpleWebServer files;

    public SimpleWebServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port);
        files = new fi.iki.elonen.SimpleWebServer(host, port, wwwroot, quiet);
    }

    @Override
    public Response serve(IHTTPSession session) {
        return new Response(files.serve(served(session)));
    }
}
