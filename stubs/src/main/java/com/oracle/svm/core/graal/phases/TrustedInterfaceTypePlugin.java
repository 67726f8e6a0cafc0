// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.phases;

import jdk.graal.compiler.nodes.graphbuilderconf.TypePlugin;

/** Trusts values of interface type to be of their declared interface. */
public class TrustedInterfaceTypePlugin implements TypePlugin {
}
