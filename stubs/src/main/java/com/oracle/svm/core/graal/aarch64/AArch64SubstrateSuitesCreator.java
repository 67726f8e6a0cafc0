// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

public class AArch64SubstrateSuitesCreator {
}
