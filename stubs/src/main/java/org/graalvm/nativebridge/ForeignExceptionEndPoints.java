// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativebridge;

/**
 * The class whose {@code JNIEntryPoint} methods the other isolate calls to pass foreign exceptions;
 * the project names it only to register those entry points, and calls none of them.
 */
public final class ForeignExceptionEndPoints {
    private ForeignExceptionEndPoints() {
    }
}
