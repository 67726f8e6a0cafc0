/*
 * Builds the inspection web server. Each server serves files from the absolute form of the
 * configured root directory and reports a separate data port in a cookie.
 */
package com.oracle.graal.pointsto.inspect;

import java.io.File;

import org.nanohttpd.protocols.http.NanoHTTPD;

class WebServerFactory implements ServerProvider.ServerFactory {

    private final int port;
    private final String wwwroot;

    WebServerFactory(int port, String wwwroot) {
        this.port = port;
        this.wwwroot = wwwroot;
    }

    @Override
    public String getType() {
        return "WebServer";
    }

    @Override
    public NanoHTTPD createServer(String host, int port) {
        // The factory's own port field is not the port the server binds to; it is only passed on
        // as the cookie value.
        File file = new File(this.wwwroot).getAbsoluteFile();
        return new PortCookieWebServer(host, port, file, this.port);
    }
}
