// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core.threadlocal;

public class FastThreadLocalShort {

    public Object getAddress() {
        return null;
    }
}
