// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

public class Section {

    public Object getName() {
        return null;
    }
}
