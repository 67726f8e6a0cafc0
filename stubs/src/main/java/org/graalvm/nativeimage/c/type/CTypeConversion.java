// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.type;

import java.nio.ByteBuffer;
import org.graalvm.word.Pointer;

public class CTypeConversion {

    /** A C copy of a Java string, valid until closed. */
    public static class CCharPointerHolder implements AutoCloseable {

        /**
         * Null in this stub; the real holder gives the C copy of the string.
         */
        public CCharPointer get() {
            return null;
        }

        @Override
        public void close() {
        }
    }

    /** A C array of C copies of Java strings, valid until closed. */
    public static class CCharPointerPointerHolder implements AutoCloseable {

        public CCharPointerPointer get() {
            return null;
        }

        @Override
        public void close() {
        }
    }

    public static ByteBuffer asByteBuffer(Pointer arg0, int arg1) {
        return null;
    }

    public static CTypeConversion.CCharPointerHolder toCString(CharSequence javaString) {
        return new CCharPointerHolder();
    }

    public static CCharPointerPointerHolder toCStrings(CharSequence[] javaStrings) {
        return new CCharPointerPointerHolder();
    }

    /** Reads the zero-terminated C string; null stays null. */
    public static String toJavaString(CCharPointer cString) {
        if (cString == null || cString.isNull()) {
            return null;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int i = 0; cString.read(i) != 0; i++) {
            bytes.write(cString.read(i));
        }
        return bytes.toString(java.nio.charset.Charset.defaultCharset());
    }
}
