// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

public class InternalPlatform {

    public static class NATIVE_ONLY {
    }
}
