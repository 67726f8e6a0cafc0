// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

public class Report {

    public void addSectionAt(int arg0, Object arg1) {
    }
}
