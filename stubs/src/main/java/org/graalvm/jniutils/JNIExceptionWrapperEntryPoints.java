// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.jniutils;

/**
 * The class whose {@link JNIEntryPoint} methods the native side calls to pass exceptions across
 * JNI; the project names it only to register those entry points, and calls none of them.
 */
public final class JNIExceptionWrapperEntryPoints {
    private JNIExceptionWrapperEntryPoints() {
    }
}
