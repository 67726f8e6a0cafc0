package com.oracle.graal.pointsto.inspect;

import com.oracle.graal.pointsto.PointsToAnalysis;

import org.nanohttpd.protocols.http.NanoHTTPD;

/**
 * Gives the server provider a way to create the inspector server for one analysis.
 */
class InspectServerFactory implements ServerProvider.ServerFactory {

    private final PointsToAnalysis analysis;

    InspectServerFactory(PointsToAnalysis analysis) {
        this.analysis = analysis;
    }

    @Override
    public String getType() {
        return "HTTPServer";
    }

    @Override
    public NanoHTTPD createServer(String hostname, int port) {
        return new PointsToInspectServer(hostname, port, analysis);
    }

}
