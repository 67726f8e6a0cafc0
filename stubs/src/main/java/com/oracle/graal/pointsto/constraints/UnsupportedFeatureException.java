// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.constraints;

public class UnsupportedFeatureException extends RuntimeException {
    public UnsupportedFeatureException(String arg0) {
        super(arg0);
    }
}
