// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.g1;

public class UseG1GC {
}
