// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

public class BigBang {

    public Object getDebug() {
        return null;
    }
}
