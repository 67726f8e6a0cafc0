// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle;

import com.oracle.svm.core.feature.InternalFeature;

/** The builder's base Truffle feature; it puts itself into the singletons when it is registered. */
public class TruffleBaseFeature implements InternalFeature {
}
