// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.amd64;

public class AMD64SubstrateSuitesCreator {
}
