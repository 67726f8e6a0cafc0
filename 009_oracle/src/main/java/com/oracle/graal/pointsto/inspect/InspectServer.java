/*
 * Starts local HTTP servers on the loopback address so a browser can inspect a points-to analysis,
 * logs the URL to open, then blocks until a byte arrives on standard input and stops the servers.
 * runInspection starts an inspect server backed by the analysis first, because the web server it
 * starts next is given that server's listening port together with the host VM's content path.
 * runInspectorServer starts only the web server, passing port 0 and a fixed "inspect" content
 * path.
 */
package com.oracle.graal.pointsto.inspect;

import com.oracle.graal.pointsto.PointsToAnalysis;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.vm.ci.common.JVMCIError;

import org.nanohttpd.protocols.http.NanoHTTPD;

public class InspectServer {

    /**
     * ANSI escape sequences: the highlight code colours the URL line in a terminal, and the reset
     * code restores normal output after it.
     */
    private static final String ansiReset = "\u001B[0m";
    private static final String ansiHighlight = "\u001B[40;37m";

    private static final Logger logger = Logger.getLogger(InspectServer.class.getName());

    public static void runInspection(PointsToAnalysis analysis) {
        final String host = "127.0.0.1";

        NanoHTTPD inspectServer = ServerProvider.startServer(new InspectServerFactory(analysis), host, 8085, 100);
        String contentPath = analysis.getHostVM().inspectServerContentPath();
        // Uses the port the inspect server reports, rather than the requested 8085.
        NanoHTTPD webServer = ServerProvider.startServer(new WebServerFactory(inspectServer.getListeningPort(), contentPath), host, 8080, 100);

        logger.log(Level.INFO, ansiHighlight + "Point your browser to http://" + webServer.getHostname() + ":" + webServer.getListeningPort() + "/inspect.html" + ansiReset);
        logger.log(Level.INFO, "Press return to stop the servers and continue execution ...".toUpperCase());

        try {
            // Blocks until one byte or end of stream is read, so pressing return continues; an
            // IOException is turned into a JVMCIError.
            System.in.read();
        } catch (IOException ex) {
            throw JVMCIError.shouldNotReachHere(ex);
        }

        // Both servers are stopped only after input arrives, so they stay up for the whole
        // interactive session.
        ServerProvider.stopServer(inspectServer);
        ServerProvider.stopServer(webServer);
    }

    public static void runInspectorServer() {
        NanoHTTPD httpd = ServerProvider.startServer(new WebServerFactory(0, "inspect"), "127.0.0.1", 8080, 100);

        logger.log(Level.INFO, ansiHighlight + "Point your browser to http://" + httpd.getHostname() + ":" + httpd.getListeningPort() + "/inspect.html" + ansiReset);
        logger.log(Level.INFO, "Press return to stop the server and continue execution ...");

        try {
            System.in.read();
        } catch (IOException ex) {
            throw JVMCIError.shouldNotReachHere(ex);
        }

        ServerProvider.stopServer(httpd);
    }

}
