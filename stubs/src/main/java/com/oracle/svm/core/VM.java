// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class VM {
    public String version;
}
