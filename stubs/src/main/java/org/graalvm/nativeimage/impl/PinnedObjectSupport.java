// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

/** Pins objects so that the collector does not move them while native code uses their address. */
public interface PinnedObjectSupport {
}
