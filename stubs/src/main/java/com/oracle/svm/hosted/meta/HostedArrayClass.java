// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

/** An array type of the image. */
public abstract class HostedArrayClass extends HostedType {
}
