// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

public class RuntimeResourceAccess {

    public static void addResource(Module arg0, String arg1, byte[] arg2) {
    }
}
