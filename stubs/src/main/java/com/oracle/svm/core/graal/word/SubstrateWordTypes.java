// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.word;

public class SubstrateWordTypes {
    public SubstrateWordTypes(Object arg0, Object arg1) { }
}
