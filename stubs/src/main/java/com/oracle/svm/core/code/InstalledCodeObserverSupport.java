// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class InstalledCodeObserverSupport {

    public void addObserverFactory(Object arg0) {
    }
}
