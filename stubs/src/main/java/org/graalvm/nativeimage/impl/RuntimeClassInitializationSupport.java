// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

public class RuntimeClassInitializationSupport {

    /**
     * Does nothing in this stub, unlike the real one, which marks classes for initialization at
     * build time.
     */
    public void initializeAtBuildTime(String arg0, String arg1) {
    }
}
