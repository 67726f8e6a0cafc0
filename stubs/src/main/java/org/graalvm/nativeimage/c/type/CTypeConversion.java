// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import java.nio.ByteBuffer;
import org.graalvm.word.Pointer;

public class CTypeConversion {

    public static class CCharPointerHolder {

        public CCharPointer get() {
            return null;
        }
    }

    public static ByteBuffer asByteBuffer(Pointer arg0, int arg1) {
        return null;
    }

    public static Object toCString(String arg0) {
        return null;
    }
}
