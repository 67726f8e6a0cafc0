// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The garbage collector options that every collector of the builder shares. */
public class SubstrateGCOptions {
}
