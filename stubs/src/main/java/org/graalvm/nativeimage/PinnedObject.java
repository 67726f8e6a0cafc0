// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class PinnedObject {

    public static Object create(byte[] arg0) {
        return null;
    }

    public Object addressOfArrayElement(int arg0) {
        return null;
    }

    public void close() {
    }
}
