// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.feature.InternalFeature;

/** Installs the control flow integrity of the target platform; a platform's subclass picks it. */
public class SubstrateControlFlowIntegrityFeature implements InternalFeature {
}
