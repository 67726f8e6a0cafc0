// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

public class CIntPointer {

    public int read() {
        return 0;
    }

    public void write(int arg0) {
    }
}
