// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.api;

/** The VM that hosts the analysis. */
public class HostVM {
    /** The folder the inspector's web pages are served from. */
    protected String inspectServerContentPath = "inspect";

    public String inspectServerContentPath() {
        return inspectServerContentPath;
    }
}
