// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.core.common.CompilationIdentifier;

/** Names a compilation made in the image. */
public class SubstrateCompilationIdentifier extends CompilationIdentifier {
}
