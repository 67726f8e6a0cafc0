// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

public class Report {
    public Report(String arg0, String arg1, boolean arg2) {
    }


    public void addSectionAt(int arg0, Object arg1) {
    }
}
