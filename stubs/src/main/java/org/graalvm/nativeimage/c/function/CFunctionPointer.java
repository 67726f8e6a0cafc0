// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

public interface CFunctionPointer extends CodePointer {
}
