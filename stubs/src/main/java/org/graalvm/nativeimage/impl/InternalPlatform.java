// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

public class InternalPlatform {

    /** Platforms that produce native code. */
    public interface NATIVE_ONLY extends org.graalvm.nativeimage.Platform {
    }
}
