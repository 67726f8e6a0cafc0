// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.feature.InternalFeature;

/** Installs the parser of isolate arguments; a subclass may install its own. */
public class IsolateArgumentParserFeature implements InternalFeature {
}
