// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.struct;

public class CPointerTo {
}
