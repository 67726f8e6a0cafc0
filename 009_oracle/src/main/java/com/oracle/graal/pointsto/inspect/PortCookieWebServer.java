package com.oracle.graal.pointsto.inspect;

import java.io.File;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.content.Cookie;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.webserver.SimpleWebServer;

/**
 * PortCookieWebServer is a SimpleWebServer that sets a cookie on the serving domain to tell the
 * client what port the data service is responding on.
 */
class PortCookieWebServer extends SimpleWebServer {

    /**
     * Port of the data service reported to clients through the cookie; it differs from the port
     * this web server itself listens on.
     */
    private final int port;

    PortCookieWebServer(String host, int port, File wwwroot, int serverPort) {
        super(host, port, wwwroot, true);
        this.port = serverPort;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = super.serve(session);
        // The cookie is added to every response, including errors from the superclass, so any page
        // loaded from this server learns the data port.
        response.addHeader("Set-Cookie", new Cookie("data-server-port", String.valueOf(port)).getHTTPHeader());
        return response;
    }
}
