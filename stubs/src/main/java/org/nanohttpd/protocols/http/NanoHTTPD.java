// Stand-in for the NanoHTTPD library's API: only the members this project calls.
// It hands each request on to nanohttpd 2.3.1 from Maven Central (package fi.iki.elonen), which listens and parses.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/** An HTTP server on one host and port; each request goes to {@link #handle}, which by default calls {@link #serve}. */
public class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return handle(new Session(session)).served();
            }
        };
    }

    public Response handle(IHTTPSession session) {
        return serve(session);
    }

    public Response serve(IHTTPSession session) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public String getHostname() {
        return server.getHostname();
    }

    public int getListeningPort() {
        return server.getListeningPort();
    }

    /** The library's own session behind a request, for a server that hands the request on whole. */
    protected static fi.iki.elonen.NanoHTTPD.IHTTPSession served(IHTTPSession session) {
        return ((Session) session).session;
    }

    private record Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) implements IHTTPSession {
        @Override
        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        @Override
        public String getQueryParameterString() {
            return session.getQueryParameterString();
        }

        @Override
        public String getUri() {
            return session.getUri();
        }
    }
}
