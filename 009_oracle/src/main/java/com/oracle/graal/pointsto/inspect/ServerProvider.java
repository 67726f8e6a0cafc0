package com.oracle.graal.pointsto.inspect;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.vm.ci.common.JVMCIError;

import org.nanohttpd.protocols.http.NanoHTTPD;

/**
 * Starts and stops the inspector's servers. When the port asked for is taken, the following ports
 * are tried in turn, so callers read the port a server got from the server itself.
 */
final class ServerProvider {

    private static final Logger logger = Logger.getLogger(ServerProvider.class.getName());

    /**
     * Creates a server of one type for a host and port, not yet started.
     */
    interface ServerFactory {

        String getType();

        NanoHTTPD createServer(String host, int port);
    }

    private ServerProvider() {
    }

    /**
     * Starts a server from the factory on the first free port among {@code ports} ports from
     * {@code port} on.
     */
    static NanoHTTPD startServer(ServerFactory factory, String host, int port, int ports) {
        IOException failure = null;
        // Tries port up to port + ports - 1, so 8080 with 3 tries 8080, 8081 and 8082; a ports
        // value of 0 or less tries none.
        for (int p = port; p < port + ports; p++) {
            // A fresh server for each port, since one that failed to start is not reused.
            NanoHTTPD server = factory.createServer(host, p);
            try {
                server.start();
                // Logs the port the server actually listens on.
                logger.log(Level.INFO, factory.getType() + " listening on " + host + ":" + server.getListeningPort());
                return server;
            } catch (IOException ex) {
                // Only the last failure is kept.
                failure = ex;
            }
        }
        // When no port works, this fails with the last IOException as the cause, or a null cause
        // if no port was tried.
        throw JVMCIError.shouldNotReachHere(failure);
    }

    static void stopServer(NanoHTTPD server) {
        server.stop();
    }
}
