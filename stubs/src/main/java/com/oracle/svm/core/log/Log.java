// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.log;

public class Log {

    public static Log log() {
        return null;
    }

    public void newline() {
    }
}
