// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.reports;

public class ReportUtils {

    public static String timeStampedFileName(String arg0, String arg1) {
        return null;
    }

    public static Object report(String arg0, Object arg1, String arg2, String arg3, Object arg4) {
        return null;
    }
}
